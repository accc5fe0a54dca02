/*
 * Wraps the agent API for the assistant screen. offer reads the agent profile to decide whether to
 * show quick-action buttons; ask starts a turn and polls it until it settles; save confirms a
 * logbook proposal that ask captured; shiftNote asks for a drafted shift note. Every request runs
 * inside withContext on io. It is built from the client's root, auth header and media type, and a
 * status outside the accepted set becomes an ApiResult.Err. Timing goes only through the injected
 * sleep, nowMs, pollMs and limitMs, never the clock directly.
 */
package com.ralbedor.guard.n1.assistant

import com.ralbedor.guard.n1.api.AgentConfirmDto
import com.ralbedor.guard.n1.api.AgentProposalDto
import com.ralbedor.guard.n1.api.AgentQuickInputDto
import com.ralbedor.guard.n1.api.AgentStartTurnDto
import com.ralbedor.guard.n1.api.AgentTurnRefDto
import com.ralbedor.guard.n1.api.AgentTurnViewDto
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.ShiftNoteDraftDto
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.api.AgentMeDto
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Talks to the agent endpoints through the [GuardApiClient] that [api]
 * provides. Network calls run on the injected [io] dispatcher.
 */
class AssistantRepository(
  val api: () -> GuardApiClient,
  val io: CoroutineDispatcher = Dispatchers.IO,
  val sleep: suspend (Long) -> Unit = { delay(it) },
  val nowMs: () -> Long = { System.currentTimeMillis() },
  val pollMs: Long = 1500L,
  val limitMs: Long = 90_000L,
) {
  /** One client for every call. */
  constructor(client: GuardApiClient) : this({ client })

  /** The canned assistant entry the screen offers (or null when not available). */
  suspend fun offer(): AssistantOffer? {
    // Any Err, or an Ok whose value is not an AgentMeDto, ends in null, so the screen offers
    // nothing.
    val me = (withContext(io) { api().me() } as? ApiResult.Ok)?.value as? AgentMeDto ?: return null
    val name = me.provider?.name?.takeIf { it.isNotBlank() } ?: return null
    // The canned entry is withheld both when the agent mode is "off" and when the chat flag is
    // set.
    if (me.mode == "off" || me.chat) return null
    val buttons = me.quickActions.map {
      // Arguments that are not a JSON object fall back to an empty object.
      val a = it.args as? JsonObject ?: JsonObject(emptyMap())
      QuickButton(it.id, it.label, a)
    }
    // An offer with zero buttons is returned as null rather than as an empty offer.
    return AssistantOffer(name, ArrayList(buttons)).takeIf { buttons.isNotEmpty() }
  }

  /**
   * Run ONE canned answer. [note], when given, is trimmed, capped at 500
   * characters and sent as the `note` argument of the quick action.
   */
  suspend fun ask(
    button: QuickButton,
    note: String?,
    deviceId: String,
    requestId: String,
  ): TurnOutcome {
    // A note of "  hi  " is sent as "hi". Because map plus replaces existing keys, it overrides
    // any "note" already in the button's args. An empty or blank note is still sent, as an empty
    // string.
    val args = if (note == null) button.args else {
      JsonObject(button.args + ("note" to JsonPrimitive(note.trim().take(500))))
    }
    val body = AgentStartTurnDto(
      deviceId,
      AgentQuickInputDto(button.id, args),
      requestId,
    )
    val r: ApiResult<AgentTurnRefDto> = withContext(io) {
      val client = api()
      val json = client.json
      val payload = json.encodeToString(AgentStartTurnDto.serializer(), body)
      // Starting a turn accepts 200 or 202. Polling accepts any 2xx, while save and shiftNote
      // accept only 200.
      val accepted = setOf(200, 202)
      val accessToken = client.accessToken
      // With no token, the call returns a 401 Err without sending any request.
      if (accessToken.isBlank()) {
        return@withContext ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
      }
      val builder = Request.Builder().url(client.root + "/v1/agent/turns")
      client.applyAuth(builder)
      builder.header("Content-Type", "application/json")
      val request = builder.post(payload.toRequestBody(client.media)).build()
      try {
        client.client.newCall(request).execute().use { response ->
          val code = response.code
          // The body is read before the status check so that an error body can be parsed into
          // ErrorBody.
          val text = response.body?.string() ?: ""
          if (code !in accepted) {
            val error = runCatching { json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
            val message = GuardApiClient.errorMessage(error, text, code)
            if (code == 401 && accessToken.isNotBlank()) {
              client.onUnauthorized()
            }
            ApiResult.Err(
              response.code,
              if (code == 401 || code == 403) "unauthorized/forbidden (fail closed): $message" else message,
              RetryAfter.seconds(response.header("Retry-After")),
              error?.error,
              error?.attemptsLeft,
            )
          } else {
            // If a 2xx body fails to decode, the exception is caught below and reported through
            // asNetworkErr, the same path as a transport failure.
            ApiResult.Ok(json.decodeFromString(AgentTurnRefDto.serializer(), text))
          }
        }
      } catch (e: Exception) {
        asNetworkErr(e)
      }
    }
    // A failure to start returns the flag false. Every failure after the turn has started passes
    // true.
    val started = when (r) {
      is ApiResult.Ok -> r.value as AgentTurnRefDto
      is ApiResult.Err -> return TurnOutcome.Failed(problem(r), false)
    }

    // Poll with one time budget across the whole flow, stopping the moment
    // the turn leaves "running".
    val startedAt = nowMs()
    // Reset on each successful poll, so a deadline reports Offline only when the latest poll
    // failed at the network level (status -1).
    var sawOffline = false
    // With limitMs 90000 and pollMs 1500, and instant responses, the check passes 60 times, each
    // followed by a sleep and a poll. On the 61st check nowMs - startedAt is 90000 and the loop
    // returns.
    fun atDeadline() = nowMs() - startedAt >= limitMs

    while (true) {
      if (atDeadline()) {
        return TurnOutcome.Failed(
          if (sawOffline) AssistantProblem.Offline else AssistantProblem.Late, true)
      }
      // The sleep comes before the request, so the first poll happens pollMs after the turn was
      // started.
      sleep(pollMs)

      val polled: ApiResult<AgentTurnViewDto> = withContext(io) {
        val client = api()
        val path = "/v1/agent/turns/" + started.turnId
        val accessToken = client.accessToken
        if (path != "/health" && accessToken.isBlank()) {
          return@withContext ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        }
        // The poll uses GET with no body, so no Content-Type header is set.
        val builder = Request.Builder().url(client.root + path)
        client.applyAuth(builder)
        val request = builder.get().build()
        try {
          client.client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: ""
            val code = response.code
            val json = client.json
            if (code !in 200..299) {
              val error = runCatching { json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
              val message = GuardApiClient.errorMessage(error, text, code)
              if (code == 401 && accessToken.isNotBlank()) {
                client.onUnauthorized()
              }
              ApiResult.Err(
                response.code,
                if (code == 401 || code == 403) "unauthorized/forbidden (fail closed): $message" else message,
                RetryAfter.seconds(response.header("Retry-After")),
                error?.error,
                error?.attemptsLeft,
              )
            } else {
              ApiResult.Ok(json.decodeFromString(AgentTurnViewDto.serializer(), text))
            }
          }
        } catch (e: Exception) {
          asNetworkErr(e)
        }
      }
      // An Ok whose status is still "running" falls through and the loop continues.
      when (polled) {
        is ApiResult.Ok -> {
          sawOffline = false
          val view = polled.value as AgentTurnViewDto
          if (view.status != "running") {
            return when (view.status) {
              "done", "truncated" -> {
                // Segment texts are joined with no separator, and a null v adds nothing.
                val answer = view.segments.joinToString("") { segment -> segment.v.orEmpty() }
                // Only the first proposal that is a pending "logbook_entry" and whose preview
                // holds a string under the chosen field becomes the draft. Other proposals are
                // skipped.
                val draft = view.proposals.firstNotNullOfOrNull { proposal ->
                  if (proposal.kind == "logbook_entry" && proposal.status == "pending") {
                    // The field name is the content of the first patchFields entry, and "body"
                    // when that list is empty.
                    val field = proposal.patchFields.firstOrNull()?.jsonPrimitive?.content ?: "body"
                    (proposal.preview.fields[field] as? JsonPrimitive)
                      ?.takeIf { it.isString }
                      ?.content
                      ?.let { body -> LogbookDraft(proposal.id, field, body) }
                  } else {
                    null
                  }
                }
                // A finished turn with no qualifying proposal yields an Answer with a null draft.
                // A "truncated" turn is treated the same as "done".
                TurnOutcome.Answer(answer, draft)
              }
              "over_budget" -> TurnOutcome.Failed(AssistantProblem.Limit, true)
              else -> TurnOutcome.Failed(AssistantProblem.Failed, true)
            }
          }
        }
        is ApiResult.Err -> {
          // Any non-network error ends polling at once. A network error (status -1) only marks the
          // state offline and polling continues until the deadline.
          if (polled.status != -1) {
            return TurnOutcome.Failed(problem(polled), true)
          }
          sawOffline = true
        }
      }
    }
  }

  /** Confirm a captured draft, writing the trimmed [text] into [LogbookDraft.field]. */
  suspend fun save(draft: LogbookDraft, text: String): SaveOutcome {
    // The confirm patch holds exactly one key, the draft's field, set to the edited text with
    // whitespace trimmed.
    val patch = JsonObject(mapOf(draft.field to JsonPrimitive(text.trim())))
    val r: ApiResult<AgentProposalDto> = withContext(io) {
      val client = api()
      val path = "/v1/agent/proposals/" + draft.proposalId + "/confirm"
      val json = client.json
      val payload = json.encodeToString(AgentConfirmDto.serializer(), AgentConfirmDto(patch))
      val accessToken = client.accessToken
      if (accessToken.isBlank()) {
        return@withContext ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
      }
      val builder = Request.Builder().url(client.root + path)
      client.applyAuth(builder)
      builder.header("Content-Type", "application/json")
      val request = builder.post(payload.toRequestBody(client.media)).build()
      try {
        client.client.newCall(request).execute().use { response ->
          val responseText = response.body?.string() ?: ""
          val code = response.code
          // Only 200 counts as success here. Any other status, 202 included, goes through the
          // error branch.
          if (code == 200) {
            ApiResult.Ok(json.decodeFromString(AgentProposalDto.serializer(), responseText))
          } else {
            val error = runCatching { json.decodeFromString(ErrorBody.serializer(), responseText) }.getOrNull()
            val message = GuardApiClient.errorMessage(error, responseText, code)
            if (code == 401 && accessToken.isNotBlank()) {
              client.onUnauthorized()
            }
            ApiResult.Err(
              response.code,
              if (code == 401 || code == 403) "unauthorized/forbidden (fail closed): $message" else message,
              RetryAfter.seconds(response.header("Retry-After")),
              error?.error,
              error?.attemptsLeft,
            )
          }
        }
      } catch (e: Exception) {
        asNetworkErr(e)
      }
    }
    // A 200 reply still fails as NotSaved unless the returned proposal status is "applied".
    return when (r) {
      is ApiResult.Ok ->
        if ((r.value as AgentProposalDto).status == "applied") SaveOutcome.Saved
        else SaveOutcome.Failed(AssistantProblem.NotSaved, false)
      is ApiResult.Err -> when {
        r.status == -1 ->
          SaveOutcome.Failed(AssistantProblem.Offline, false)
        // A proposal that expired, was rejected or failed maps to Expired with the flag true.
        // Every other HTTP error maps to NotSaved with the flag false.
        r.code in GONE -> SaveOutcome.Failed(AssistantProblem.Expired, true)
        else -> SaveOutcome.Failed(AssistantProblem.NotSaved, false)
      }
    }
  }

  /**
   * Requests a drafted shift note for [sessionId]. [markLoading] runs once the
   * agent is known to be available. Returns the draft text only when its
   * status is "generado" and it is not blank; otherwise null.
   */
  suspend fun shiftNote(sessionId: String, markLoading: () -> Unit): String? {
    // Availability here checks only the mode and the provider name. Unlike offer, it ignores the
    // chat flag and quick actions.
    val me = withContext(io) { api().me() }
    val provider = (me as? ApiResult.Ok)?.value as? AgentMeDto ?: return null
    if (provider.mode == "off") return null
    if (provider.provider?.name.isNullOrBlank()) return null
    // markLoading runs on the caller's context, after the profile check and before the draft
    // request, so it is skipped whenever null is returned early.
    markLoading()
    val reply: ApiResult<ShiftNoteDraftDto> = withContext(io) {
      val client = api()
      // sessionId is concatenated into the path as given.
      val path = "/v1/duty/" + sessionId + "/novedad-draft"
      val accessToken = client.accessToken
      if (accessToken.isBlank()) {
        return@withContext ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
      }
      val builder = Request.Builder().url(client.root + path)
      client.applyAuth(builder)
      builder.header("Content-Type", "application/json")
      // The request body is an empty JSON object.
      val request = builder.post("{}".toRequestBody(client.media)).build()
      try {
        client.client.newCall(request).execute().use { response ->
          val text = response.body?.string() ?: ""
          val code = response.code
          val json = client.json
          if (code != 200) {
            val error = runCatching { json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
            val message = GuardApiClient.errorMessage(error, text, code)
            if (code == 401 && accessToken.isNotBlank()) {
              client.onUnauthorized()
            }
            ApiResult.Err(
              response.code,
              if (code == 401 || code == 403) "unauthorized/forbidden (fail closed): $message" else message,
              RetryAfter.seconds(response.header("Retry-After")),
              error?.error,
              error?.attemptsLeft,
            )
          } else {
            ApiResult.Ok(json.decodeFromString(ShiftNoteDraftDto.serializer(), text))
          }
        }
      } catch (e: Exception) {
        asNetworkErr(e)
      }
    }
    // Every Err, whether network, auth or server, collapses to null, the same result as an
    // unavailable agent.
    val dto = (reply as? ApiResult.Ok)?.value as? ShiftNoteDraftDto ?: return null
    // A reply with status "generado" and draft "Sin novedad" returns that text. Any other status,
    // a null draft or a blank draft returns null.
    return dto.draft?.takeIf { dto.status == "generado" && it.isNotBlank() }
  }

  // save compares r.code against these strings, the error code parsed from the response body.
  companion object {
    /** Error codes meaning the proposal can no longer be confirmed. */
    val GONE = setOf("proposal_expired", "proposal_rejected", "proposal_failed")
  }
}

/** Maps an API error onto the problem the assistant screen shows. */
private fun problem(err: ApiResult.Err): AssistantProblem =
  if (err.status == -1) AssistantProblem.Offline else AssistantProblem.Failed
