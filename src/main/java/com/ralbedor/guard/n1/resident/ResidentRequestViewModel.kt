/*
 * Keeps the resident-request screen state by merging an on-device outbox of requests with the list
 * last fetched from the server for the current site. submit validates a draft and queues it, retry
 * and forgetRefused act on rows in ATTENTION, and refresh downloads the site's requests and marks
 * matching outbox rows CONFIRMED. Each of these ends in publish, directly or through hydrate,
 * which rebuilds rows and the pending count from serverRows and localEvents. Account and site are
 * read from their providers on every call, so a site change is picked up at the next hydrate.
 */
package com.ralbedor.guard.n1.resident

import androidx.room.util.performSuspending
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ApiResult.Err
import com.ralbedor.guard.n1.api.ApiResult.Ok
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.ResidentRequestDto
import com.ralbedor.guard.n1.api.ResidentRequestsResponse
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.notices.NoticeStore
import com.ralbedor.guard.n1.outbox.ResidentRequestDao_Impl
import com.ralbedor.guard.n1.outbox.ResidentRequestEntity
import com.ralbedor.guard.n1.outbox.ResidentRequestItem
import com.ralbedor.guard.n1.outbox.ResidentRequestOutboxRepository
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.porter.SiteUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Request
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The providers are invoked on each use, not captured once, so the client, account, site and
 * clocks may change between calls; onFlushRequested is called only after submit and retry put a
 * row back into LOCAL.
 */
class ResidentRequestViewModel(
  val store: ResidentRequestOutboxRepository,
  val units: NoticeStore,
  val api: () -> GuardApiClient,
  val accountId: () -> String,
  val siteId: () -> String?,
  val onFlushRequested: () -> Unit,
  val nowIso: () -> String,
  val nowEpochMs: () -> Long,
) {
  /**
   * Gives each queued request a random UUID as its clientEventId, the key refresh uses to match
   * server rows back to outbox rows.
   */
  val newId: () -> String = { UUID.randomUUID().toString() }
  val _state = MutableStateFlow(ResidentRequestUiState())
  val state: StateFlow<ResidentRequestUiState> = _state.asStateFlow()
  /**
   * Rows from the last successful refresh; they belong to trustedSiteId, and hydrate clears both
   * when the site differs.
   */
  var serverRows: List<ResidentRequestDto> = emptyList()
  /**
   * Outbox rows as last read by hydrate or refresh; retry looks items up here, so hydrate must
   * have run first.
   */
  var localEvents: List<ResidentRequestItem> = emptyList()
  var cachedUnits: List<SiteUnit> = emptyList()
  var trustedSiteId: String? = null

  suspend fun hydrate() {
    val account = accountId()
    val site = siteId().orEmpty()
    // trustedSiteId stays null until a refresh succeeds, so a blank or different site drops the
    // fetched rows until the next successful refresh.
    if (site != trustedSiteId) {
      serverRows = emptyList()
      trustedSiteId = null
    }
    // Local rows older than a week are dropped.
    val cutoff = nowEpochMs() - TimeUnit.DAYS.toMillis(7L)
    // With now = 1,000,000,000,000 ms the cutoff is 999,395,200,000 ms; the raw DELETE removes old
    // rows of every account and site, not only the current one.
    val dao = store.delegate as ResidentRequestDao_Impl
    performSuspending(dao.__db, false, true) { connection ->
      val statement = connection.prepare("DELETE FROM resident_request_outbox WHERE createdAtEpochMs < ?")
      try {
        statement.bindLong(1, cutoff)
        statement.step()
      } finally {
        statement.close()
      }
    }
    // A blank account or site yields no local rows instead of a query with blank keys.
    localEvents = if (account.isBlank() || site.isBlank()) emptyList() else store.forSite(account, site)
    cachedUnits = if (site.isBlank()) emptyList() else units.cached(site)
    publish()
  }

  suspend fun submit(draft: ResidentRequestDraft): Boolean {
    val account = accountId()
    val site = siteId().orEmpty()
    if (account.isBlank() || site.isBlank()) {
      _state.update { it.copy(formError = "Sin turno") }
      return false
    }
    // If the site still has no cached units, the unit check below fails with "Elige el depto".
    if (cachedUnits.isEmpty()) cachedUnits = units.cached(site)
    // Checks run in order and the first failure becomes formError: unit known and active, name
    // present after trimming, name at most 120 characters, then email at most 254 characters
    // matching ResidentRequestBook.email; a valid unit with a blank name reports "Escribe el
    // nombre" even if the email is also bad.
    val validationError = when {
      cachedUnits.none { it.id == draft.unitId && it.active } -> "Elige el depto"
      draft.displayName.trim().isEmpty() -> "Escribe el nombre"
      draft.displayName.trim().length > 120 -> "Nombre largo"
      draft.email.trim().let { it.length <= 254 && ResidentRequestBook.email.matches(it) } -> null
      else -> "Correo inválido"
    }
    validationError?.let { message ->
      _state.update { it.copy(formError = message) }
      return false
    }
    val clientEventId = newId()
    val unit = cachedUnits.firstOrNull { it.id == draft.unitId }
    // The row is stored trimmed, with the email lowercased under Locale.ROOT so the result does
    // not depend on the device language, in the same LOCAL state that retry resets rows to.
    store.enqueue(
      ResidentRequestEntity(
        clientEventId = clientEventId,
        accountId = account,
        siteId = site,
        unitId = draft.unitId,
        unitLabel = unit?.label,
        displayName = draft.displayName.trim(),
        email = draft.email.trim().lowercase(java.util.Locale.ROOT),
        capturedAt = nowIso(),
        createdAtEpochMs = nowEpochMs(),
        serverRequestId = null,
        decision = "pending",
        syncState = "LOCAL",
        attempts = 0,
        lastError = null,
      ),
    )
    // hydrate reloads localEvents and publishes before the flush is requested, so the new row
    // appears as pending first.
    _state.update { it.copy(formError = null, sent = it.sent + 1) }
    hydrate()
    onFlushRequested()
    return true
  }

  suspend fun retry(rowId: String) {
    // Keys from publish are "local:<clientEventId>" or "server:<id>"; a server key keeps its
    // prefix and matches no item, and rows not in ATTENTION are ignored too, so both cases return
    // without any change.
    val clientId = rowId.removePrefix("local:")
    val item = localEvents.firstOrNull {
      it.clientEventId == clientId && it.syncState == "ATTENTION"
    } ?: return
    store.delegate.update(item.copy(syncState = "LOCAL", lastError = null).toEntity())
    hydrate()
    onFlushRequested()
  }

  suspend fun forgetRefused() {
    val dao = store.delegate as ResidentRequestDao_Impl
    performSuspending(dao.__db, false, true) { connection ->
      val statement = connection.prepare("DELETE FROM resident_request_outbox WHERE syncState = 'ATTENTION'")
      try {
        statement.step()
      } finally {
        statement.close()
      }
    }
    localEvents = localEvents.filterNot { it.syncState == "ATTENTION" }
    publish()
  }

  suspend fun refresh() {
    val site = siteId() ?: return
    val client: GuardApiClient = api()
    val path = "/v1/sites/$site/resident-requests"
    val accessToken = client.accessToken
    // Without a token every call except the health check is refused locally.
    val result: ApiResult<ResidentRequestsResponse> = if (path != "/health" && accessToken.isBlank()) {
      // Built without a network call; path is never "/health" here, so only the blank token
      // decides.
      Err(401, "unauthorized: missing access token (fail closed)")
    } else {
      val request = Request.Builder()
        .url(client.root + path)
        .header("Authorization", "Bearer ${client.accessToken}")
        .build()
      // execute() blocks the calling thread until the response arrives; any thrown exception
      // becomes a network error through asNetworkErr.
      try {
        client.client.newCall(request).execute().use { response ->
          val text = response.body?.string() ?: ""
          val code = response.code
          if (code in 200..299) {
            Ok(client.json.decodeFromString(ResidentRequestsResponse.serializer(), text))
          } else {
            // If the body is not an ErrorBody, the raw text still feeds the message.
            val body = runCatching { client.json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
            val message = GuardApiClient.errorMessage(body, text, code)
            // onUnauthorized is only called when a token was actually sent and rejected.
            if (code == 401 && accessToken.isNotBlank()) {
              client.onUnauthorized()
            }
            Err(
              response.code,
              if (code == 401 || code == 403) "unauthorized/forbidden (fail closed): $message" else message,
              RetryAfter.seconds(response.header("Retry-After")),
              body?.error,
              body?.attemptsLeft,
            )
          }
        }
      } catch (e: Exception) {
        e.asNetworkErr()
      }
    }
    val requests: ApiResult<List<ResidentRequestDto>> = when (result) {
      is Ok -> Ok(result.value.requests)
      is Err -> result
    }
    // On any error the earlier serverRows and trustedSiteId are kept and the screen is republished
    // unchanged.
    val fetched = when (requests) {
      is Ok -> requests.value
      is Err -> {
        publish()
        return
      }
    }
    serverRows = fetched
    trustedSiteId = site
    // If two server rows share a clientEventId, the later one wins.
    val byClient = fetched.associateBy { it.clientEventId }
    localEvents.forEach { entry ->
      val confirmation = byClient[entry.clientEventId] ?: return@forEach
      // Writes only when decision, server id or state differ, so a repeated refresh does not
      // rewrite rows that are already confirmed.
      if (
        entry.decision != confirmation.status ||
        entry.serverRequestId != confirmation.id ||
        entry.syncState != "CONFIRMED"
      ) {
        store.delegate.update(
          entry.copy(
            serverRequestId = confirmation.id,
            decision = confirmation.status,
            syncState = "CONFIRMED",
            lastError = null,
          ).toEntity(),
        )
      }
    }
    // Reloaded from the store so publish sees the CONFIRMED updates just written.
    localEvents = if (accountId().isBlank()) emptyList() else store.forSite(accountId(), site)
    publish()
  }

  fun publish() {
    val account = accountId()
    val site = siteId().orEmpty()
    // Only the lastError texts "Turno cerrado" and "No aceptada" become a row note; other errors
    // stay hidden, and a blank account hides every local row.
    _state.update { old ->
      val local = localEvents
        .filter { account.isNotBlank() && it.accountId == account && it.siteId == site }
        .map { item ->
          ResidentRequestRow(
            key = "local:${item.clientEventId}",
            displayName = item.displayName,
            email = item.email,
            unitLabel = item.unitLabel,
            capturedAt = item.capturedAt,
            stage = PorterSyncStage.fromStorage(item.syncState),
            decision = ResidentDecision.fromWire(item.decision),
            note = item.lastError?.takeIf { it == "Turno cerrado" || it == "No aceptada" },
          )
        }
      // Server rows that still have a local counterpart are shown only once, as the local row.
      val idsToHide = local.map { it.key.removePrefix("local:") }.toSet()
      val confirmed = serverRows
        .filter { it.siteId == site && it.clientEventId !in idsToHide }
        .map { row ->
          ResidentRequestRow(
            key = "server:${row.id}",
            displayName = row.displayName,
            email = row.email,
            unitLabel = row.unitLabel,
            capturedAt = row.capturedAt,
            stage = PorterSyncStage.Confirmed,
            decision = ResidentDecision.fromWire(row.status),
            note = null,
          )
        }
      // capturedAt is compared as a string, and sortedBy is stable, so on equal times server rows
      // come before local ones; pendingCount counts this account's and site's rows not yet
      // CONFIRMED, so one LOCAL plus one ATTENTION row gives 2.
      old.copy(
        rows = (confirmed + local).sortedBy(ResidentRequestRow::capturedAt),
        pendingCount = localEvents.count {
          account.isNotBlank() && it.accountId == account && it.siteId == site && it.syncState != "CONFIRMED"
        },
      )
    }
  }
}

/** The outbox row of [ResidentRequestItem], field for field (the reverse of ResidentRequestEntity.toItem). */
internal fun ResidentRequestItem.toEntity() = ResidentRequestEntity(
  clientEventId = clientEventId,
  accountId = accountId,
  siteId = siteId,
  unitId = unitId,
  unitLabel = unitLabel,
  displayName = displayName,
  email = email,
  capturedAt = capturedAt,
  createdAtEpochMs = createdAtEpochMs,
  serverRequestId = serverRequestId,
  decision = decision,
  syncState = syncState,
  attempts = attempts,
  lastError = lastError,
)
