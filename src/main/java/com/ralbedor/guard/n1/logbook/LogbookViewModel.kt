package com.ralbedor.guard.n1.logbook

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.LogbookEntriesResponse
import com.ralbedor.guard.n1.api.LogbookNoteDto
import com.ralbedor.guard.n1.api.LogbookPatchRequest
import com.ralbedor.guard.n1.day.PastDay
import com.ralbedor.guard.n1.outbox.LogbookEditEntity
import com.ralbedor.guard.n1.outbox.LogbookEventOutboxRepository
import com.ralbedor.guard.n1.outbox.LogbookEventItem
import com.ralbedor.guard.n1.outbox.LogbookNoteEntity
import com.ralbedor.guard.n1.outbox.LogbookQueuedPhoto
import com.ralbedor.guard.n1.porter.PorterSyncStage
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The guard's logbook: the server day merged with locally queued events, notes
 * and entry edits.
 */
class LogbookViewModel(
    val store: LogbookEventOutboxRepository,
    val api: () -> GuardApiClient,
    val accountId: () -> String,
    val siteId: () -> String?,
    val dutySessionId: () -> String?,
    /** The shift the guard has on hold, stored on each submitted event. Null when there is none. */
    val heldForShiftId: () -> String?,
    val onFlushRequested: () -> Unit,
    val queueNote: suspend (LogbookNoteEntity) -> Unit,
    val queueEdit: suspend (LogbookEditEntity) -> Unit,
    val nowIso: () -> String,
    val nowEpochMs: () -> Long,
    val today: () -> String,
) {
    val newId: () -> String = { UUID.randomUUID().toString() }
    val _state = MutableStateFlow(LogbookUiState())
    val state: StateFlow<LogbookUiState> = _state.asStateFlow()
    var serverDay: LogbookEntriesResponse = LogbookEntriesResponse()
    /** Locally queued incidents, merged into the rows. */
    var queuedIncidents: List<LogbookQueuedIncident> = emptyList()
    var localEvents: List<LogbookEventItem> = emptyList()
    /** Locally queued notes; those the server already has are not shown twice. */
    var localNotes: List<LogbookNoteEntity> = emptyList()
    /** Queued entry-text corrections, applied to the rows. */
    var localEdits: List<LogbookEditEntity> = emptyList()
    var serverNotes: Map<String, List<LogbookNoteDto>> = emptyMap()
    /** The site [serverDay] was fetched for, or null. */
    var trustedSiteId: String? = null

    /** The past day shown with the logbook, or null when none is loaded. */
    var pastDay: PastDay? = null

    /**
     * Loads the local event rows for the current account and site, then publishes.
     * Without an account or site there are no local rows.
     */
    suspend fun hydrate() {
        val account = accountId()
        val site = siteId().orEmpty()
        // The loaded server day belongs to a different site: drop it.
        if (site != trustedSiteId) {
            serverDay = LogbookEntriesResponse()
            trustedSiteId = null
            pastDay = null
        }
        // A blank account or site gives no rows and leaves the store unread.
        localEvents = if (account.isBlank() || site.isBlank()) emptyList() else store.dao.forSite(account, site).map { it.toItem() }
        publish()
    }

    fun publish() {
        val account = accountId()
        val site = siteId().orEmpty()
        // A blank account counts nothing. Otherwise this counts rows of this account and site
        // whose syncState is not "CONFIRMED".
        val pending = localEvents.count { row ->
            account.isNotBlank() && row.accountId == account && row.siteId == site && row.syncState != "CONFIRMED"
        }
        val rows = LogbookBook.rows(
            localEvents = localEvents,
            server = serverDay.entries,
            accountId = account,
            siteId = site,
            localEdits = localEdits,
            serverIncidents = serverDay.incidents,
            queuedIncidents = queuedIncidents,
        )
        // Limit the past day to the current account and site.
        val yesterday = pastDay?.let {
            // Each list of the past day is filtered separately, so the number of lists stays the
            // same.
            PastDay(
                it.day,
                it.yesterday,
                it.read.map { day ->
                    (day as LogbookEntriesResponse).let { d ->
                        LogbookBook.rows(emptyList(), d.entries, account, site, emptyList(), d.incidents, emptyList())
                    }
                },
            )
        }
        // Local notes of this account render from the outbox until the server lists
        // them; server notes render as confirmed.
        val serverIds = serverNotes.values.flatten().map { it.id }.toSet()
        val db: (LogbookNoteEntity.() -> LogbookNoteRow) = {
            LogbookNoteRow(
                key = clientEventId, kind = LogbookNoteKind.fromWire(kind), body = body,
                occurredAt = occurredAt, authorName = null, stage = PorterSyncStage.fromStorage(syncState),
            )
        }
        val serverRow = serverNotes.flatMap { (key, notes) ->
            notes.map {
                key to LogbookNoteRow(
                    key = it.id, kind = LogbookNoteKind.fromWire(it.kind), body = it.body,
                    occurredAt = it.occurredAt, authorName = it.authorName, stage = PorterSyncStage.Confirmed,
                )
            }
        }
        val queuedRows = localNotes
            .filter { account.isNotBlank() && it.accountId == account }
            .filter { it.serverNoteId !in serverIds }
            .map { it.entryClientEventId to it.db() }
        // Queued rows come before server rows, and sortedBy is stable. Notes with equal occurredAt
        // therefore keep queued before confirmed. Local notes are keyed by their entry's
        // clientEventId, server notes by their map key.
        val byKey = (queuedRows + serverRow).groupBy({ it.first }, { it.second })
            .mapValues { (_, v) -> v.sortedBy { it.occurredAt } }
        // The "saved on the phone" message goes once nothing is pending.
        val clearStatus = _state.value.statusMessage == STATUS_QUEUED && pending == 0
        _state.value = _state.value.copy(
            pendingCount = pending,
            rows = rows,
            statusMessage = if (clearStatus) null else _state.value.statusMessage,
            notesByKey = byKey,
            pastDay = yesterday,
        )
    }

    /**
     * Refetches the server day for the selected site and publishes. On an error the
     * last-known day stays.
     */
    fun refresh() {
        // Only a null site skips the fetch.
        val site = siteId() ?: return
        serverDay = when (val result = api().listDay(site, today())) {
            is ApiResult.Ok -> result.value.also { trustedSiteId = site }
            is ApiResult.Err -> serverDay // keep last-known truth; optimistic rows still show
        }
        publish()
    }

    /**
     * Stores a new logbook event locally and asks for a flush; the event is sent
     * from the outbox.
     */
    suspend fun submit(draft: LogbookDraft): Boolean {
        val account = accountId()
        val site = siteId().orEmpty()
        if (account.isBlank() || site.isBlank()) {
            // This error stays in state until a later successful submit clears it.
            _state.value = _state.value.copy(formError = MUST_BE_ON_SITE)
            return false
        }
        val title = draft.title.trim()
        val body = draft.body.trim()
        // The first failing rule is reported, in this order. After trimming, the title must be
        // 1..120 chars, there can be at most 3 photos, and the body must be 1..4000 chars.
        val invalid = when {
            title.isEmpty() -> "Escribe un título"
            title.length > 120 -> "El título admite hasta 120 letras"
            draft.photos.size > 3 -> "Hasta 3 fotos"
            body.isEmpty() -> NOTE_BLANK
            body.length > 4000 -> NOTE_TOO_LONG
            else -> null
        }
        if (invalid != null) {
            _state.value = _state.value.copy(formError = invalid)
            return false
        }
        // A draft that already carries an id keeps it, so a re-submit reuses the same event.
        val eventId = draft.clientEventId ?: newId()
        val item = LogbookEventItem(
            clientEventId = eventId,
            accountId = account,
            siteId = site,
            dutySessionId = dutySessionId(),
            entryType = draft.entryType.wire,
            title = draft.title.trim(),
            body = draft.body.trim(),
            capturedAt = nowIso(),
            createdAtEpochMs = nowEpochMs(),
            photos = draft.photos.map {
                LogbookQueuedPhoto(
                    path = it.path,
                    sha256 = it.sha256,
                    sizeBytes = it.sizeBytes,
                    clientMediaId = newId(),
                )
            },
            serverEntryId = null,
            syncState = "LOCAL",
            attempts = 0,
            lastError = null,
            heldForShiftId = heldForShiftId(),
        )
        store.insertIgnore(item)
        if (localEvents.none { it.clientEventId == eventId }) localEvents = localEvents + item
        _state.value = _state.value.copy(formError = null, statusMessage = STATUS_QUEUED)
        publish()
        onFlushRequested()
        return true
    }

    /** "Agregar nota" on a row. */
    suspend fun addNote(
        row: LogbookRow,
        kind: LogbookNoteKind,
        text: String,
        clientEventId: String? = null,
    ): Boolean {
        val account = accountId()
        // An exit without typed text uses the kind's label as its text.
        val body = text.trim().ifEmpty { if (kind == LogbookNoteKind.Exit) kind.label else "" }
        // Exits need a row that takes notes; other notes also go on any row the server knows.
        val allowed = if (kind == LogbookNoteKind.Exit) row.canAddNote else (row.canAddNote || row.serverEntryId != null)
        if (account.isBlank() || !allowed) return false
        val noteError = body.trim().let {
            when {
                it.isEmpty() -> NOTE_BLANK
                it.length > 1000 -> "Hasta 1000 letras"
                else -> null
            }
        }
        // A rejected note returns false without setting any error or status in state.
        if (noteError != null) return false
        // An exit's id is derived from the row key, so repeating the exit for the same
        // row yields the same id.
        val eventId = clientEventId ?: when (kind) {
            // A name-based UUID from the row key is the same on every call, unlike newId. A
            // clientEventId passed by the caller still takes precedence.
            LogbookNoteKind.Exit -> UUID.nameUUIDFromBytes(
                "logbook-exit:${row.key}".toByteArray(),
            ).toString()
            else -> newId()
        }
        queueNote(
            LogbookNoteEntity(
                clientEventId = eventId,
                accountId = account,
                entryClientEventId = row.key,
                serverEntryId = row.serverEntryId,
                kind = kind.wire,
                body = body,
                occurredAt = nowIso(),
                createdAtEpochMs = nowEpochMs(),
                serverNoteId = null,
                syncState = "LOCAL",
                attempts = 0,
                lastError = null,
            ),
        )
        // Marks the row whose note was just saved.
        _state.value = _state.value.copy(notedKey = row.key)
        onFlushRequested()
        return true
    }

    /** "Editar": correct an entry's text (server PATCH, else queue). */
    suspend fun editEntry(row: LogbookRow, body: String): Boolean {
        val entryId = row.serverEntryId
        val invalid = body.trim().let {
            when {
                it.isEmpty() -> NOTE_BLANK
                it.length > 4000 -> NOTE_TOO_LONG
                else -> null
            }
        }
        // An invalid text is reported before EDIT_UNAVAILABLE. A row without serverEntryId can
        // neither be patched nor queued, since edits are keyed by entryId.
        if (!row.canEdit || entryId == null || invalid != null) {
            _state.value = _state.value.copy(statusMessage = invalid ?: EDIT_UNAVAILABLE)
            return false
        }
        val trimmed = body.trim()
        // Rows that show their own title keep it; the others take it from the body.
        val title = if (row.showsTitle) row.title else trimmed.take(120).trim()
        when (val result = api()
            .updateLogbookEntry(entryId, LogbookPatchRequest(title, trimmed))) {
            is ApiResult.Ok -> {
                _state.value = _state.value.copy(statusMessage = EDIT_SAVED, editedKey = row.key)
                refresh() // refetch so the corrected text lands
                return true
            }
            is ApiResult.Err -> {
                val status = result.status
                // Only no connection, timeouts, rate limits and server errors are retried from the queue.
                if (status != -1 && status != 408 && status != 429 && status !in 500..599) {
                    _state.value = _state.value.copy(statusMessage = EDIT_UNAVAILABLE)
                    return false
                }
            }
        }
        // Reached only after a retryable error: the Ok branch and every other error return above.
        queueEdit(
            LogbookEditEntity(
                serverEntryId = entryId,
                accountId = accountId(),
                title = title,
                body = trimmed,
                createdAtEpochMs = nowEpochMs(),
                syncState = "LOCAL",
                attempts = 0,
                lastError = null,
            ),
        )
        _state.value = _state.value.copy(statusMessage = EDIT_QUEUED, editedKey = row.key)
        onFlushRequested()
        return true
    }

    private companion object {
        const val MUST_BE_ON_SITE = "Debes estar en servicio para escribir en el libro"
        const val NOTE_BLANK = "Cuenta qué pasó"
        const val NOTE_TOO_LONG = "El texto admite hasta 4000 letras"
        const val EDIT_SAVED = "Cambio guardado"
        const val EDIT_QUEUED = "Cambio en cola"
        const val EDIT_UNAVAILABLE = "No editable"
        const val STATUS_QUEUED = "Novedad guardada en el teléfono. Se envía cuando haya conexión."
    }
}
