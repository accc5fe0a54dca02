/*
 * Fetches one shift's daily activity report over HTTP, maps it into a DarReportSummary and accepts
 * it only when it belongs to the requested shift and that shift is closed. A blank access token
 * short-circuits to a 401 error without a call. Otherwise an authorized GET is sent: non-2xx
 * responses become an Err carrying the decoded error body fields, and a 2xx body is decoded as
 * DarReportDto. A decoded report then goes through relief, acknowledgement and event mapping, and
 * finally the shift check.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.DarEventDto
import com.ralbedor.guard.n1.api.DarPostOrderAckDto
import com.ralbedor.guard.n1.api.DarReportDto
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.postorder.DarEventSummary
import com.ralbedor.guard.n1.postorder.DarPostOrderAck
import com.ralbedor.guard.n1.postorder.DarRelief
import com.ralbedor.guard.n1.postorder.DarReportSummary
import okhttp3.Request

internal fun DutyViewModel.remoteDar(sessionId: String): ApiResult<DarReportSummary> {
    val api = this.api
    val path = "/v1/duty/$sessionId/dar"
    val res: ApiResult<DarReportDto> =
        if (path != "/health" && api.accessToken.isBlank()) {
          // Sin token no se llama al servidor (fail closed).
          ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
          val builder = Request.Builder()
          builder.url(api.root + path)
          api.applyAuth(builder)
          builder.get()
          val request = builder.build()
          try {
            api.client.newCall(request).execute().use { response ->
              val raw = response.body?.string() ?: ""
              val code = response.code
              if (code !in 200..299) {
                // An error body that is not valid ErrorBody JSON gives null, and errorMessage then
                // builds the message from the raw text and status code.
                val errBody =
                    runCatching { api.json.decodeFromString(ErrorBody.serializer(), raw) }
                        .getOrNull()
                val message = GuardApiClient.errorMessage(errBody, raw, code)
                // The unauthorized callback runs only on a 401 while a token is set.
                if (code == 401 && !api.accessToken.isBlank()) {
                  api.onUnauthorized()
                }
                ApiResult.Err(
                    response.code,
                    if (code == 401 || code == 403) {
                      "unauthorized/forbidden (fail closed): $message"
                    } else message,
                    RetryAfter.seconds(response.header("Retry-After")),
                    errBody?.error,
                    errBody?.attemptsLeft)
              } else {
                // A body that fails to decode throws inside the try and is turned into an Err by
                // asNetworkErr below.
                ApiResult.Ok(api.json.decodeFromString(DarReportDto.serializer(), raw))
              }
            }
          } catch (e: Exception) {
            asNetworkErr(e)
          }
        }
    return when (res) {
      is ApiResult.Ok -> {
        val d = res.value
        val relDto = d.handover
        // Blank or whitespace-only names count as absent: a name of "  " yields no DarRelief even
        // when a handover object is present.
        val relName = relDto?.reliefGuardName?.trim()?.takeIf { it.isNotEmpty() }
        val relief =
            if (relDto != null && relName != null) {
              DarRelief(
                  guardName = relName,
                  at = relDto.at,
                  note = relDto.note?.trim()?.takeIf { it.isNotEmpty() })
            } else null
        val mapped =
            DarReportSummary(
                sessionId = d.sessionId,
                siteId = d.siteId,
                siteName = d.siteName,
                guardId = d.guardId,
                clockInAt = d.clockInAt,
                clockOutAt = d.clockOutAt,
                active = d.active,
                clockInSource = d.clockInSource,
                clockOutSource = d.clockOutSource,
                relievedBy = relief,
                positionCount = d.positionCount,
                checkpointCount = d.checkpointCount,
                incidentCount = d.incidentCount,
                sosCount = d.sosCount,
                logbookCount = d.logbookCount,
                postOrderAcks =
                    d.postOrderAcks.map { api.json.decodeFromJsonElement(DarPostOrderAckDto.serializer(), it) }.map {
                      DarPostOrderAck(
                          orderId = it.orderId, title = it.title, ackedAt = it.ackedAt)
                    },
                events =
                    d.events.map { api.json.decodeFromJsonElement(DarEventDto.serializer(), it) }.map {
                      DarEventSummary(
                          at = it.at,
                          type = it.type,
                          summary = it.summary,
                          lat = it.lat,
                          lng = it.lng)
                    },
                generatedAt = d.generatedAt,
                text = d.text,
                csvUrl =
                    d.csvUrl
                        ?: api.root
                            .trimEnd('/')
                            .plus("/v1/duty/${d.sessionId}/dar.csv"))
        // Solo vale el reporte del turno pedido y ya cerrado.
        if (sessionId.isBlank() || mapped.sessionId != sessionId || mapped.active ||
            mapped.clockOutAt.isNullOrBlank()) {
          // This is reached for a blank requested id, a different session id, an active shift, or
          // a null or blank clock-out time; for example, active false with clockOutAt "" still
          // ends here.
          ApiResult.Err(409, "El reporte diario no es del turno cerrado que se pidió")
        } else {
          ApiResult.Ok(mapped)
        }
      }
      is ApiResult.Err -> res
    }
}
