package com.ralbedor.guard.n1.threads

import android.content.Context
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.ThreadDto
import com.ralbedor.guard.n1.api.ThreadMessageCreateDto
import com.ralbedor.guard.n1.api.ThreadMessageDto
import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository.FlushResult
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.outbox.mergeThreadPage
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * The local copy of the guard's threads and the thread outbox: drafts are stored as QUEUED rows,
 * sent by [flush], and pages read from the server are merged over them by server id or
 * client message id.
 */
class ThreadRepository(val dao: ThreadDao) {

    fun observeThreads(accountId: String): Flow<List<ThreadRow>> = dao.observeThreads(accountId)

    /** The newest messages of [ref], oldest first. */
    fun observeMessages(accountId: String, ref: ThreadRef): Flow<List<ThreadMessageRow>> =
        dao.observeLatest(accountId, ref.key, PAGE)

    fun observeOutboxCount(accountId: String): Flow<Int> = dao.observeQueuedCount(accountId)

    suspend fun label(accountId: String, ref: ThreadRef): String =
        dao.thread(accountId, ref.key)?.label ?: defaultLabel(ref)

    /**
     * Stores [draft] as a QUEUED message of [thread]; [sessionId] and [siteId] tie it to the duty.
     * A thread row is made for a thread seen the first time, labelled [myLabel] or the default.
     */
    suspend fun send(
        accountId: String,
        thread: ThreadRef,
        draft: Draft,
        sessionId: String?,
        nowMs: Long,
        myLabel: String?,
        siteId: String?,
    ): ThreadMessageRow {
        if (dao.thread(accountId, thread.key) == null) {
            dao.putThread(ThreadRow(accountId, thread.key, siteId = siteId, label = myLabel ?: defaultLabel(thread)))
        }
        val base = ThreadMessageRow(
            localId = UUID.randomUUID().toString(), accountId = accountId, threadKey = thread.key,
            fromSide = "guard", kind = "text", body = "", quick = null, dutySessionId = sessionId,
            capturedAt = Instant.ofEpochMilli(nowMs).toString(), capturedAtEpochMs = nowMs,
            state = RowState.QUEUED.name,
        )
        val row = when (draft) {
            is Draft.Text -> base.copy(body = draft.body, replyToSeq = draft.replyToSeq)
            is Draft.Quick -> base.copy(kind = "quick", quick = draft.quick.code, replyToSeq = draft.replyToSeq)
            is Draft.Location -> base.copy(kind = "location", lat = draft.lat, lng = draft.lng, accuracyM = draft.accuracyM)
            is Draft.Photo -> base.copy(kind = "photo", body = draft.body, mediaClientId = draft.mediaClientId)
            is Draft.Document -> base.copy(kind = "document", body = draft.fileName, mediaClientId = draft.mediaClientId)
            is Draft.Audio -> base.copy(kind = "audio", mediaClientId = draft.mediaClientId,
                durationMs = draft.durationMs, waveform = draft.waveform)
        }
        dao.insert(row)
        return row
    }

    /** Puts a refused message back in the queue. */
    suspend fun retry(accountId: String, localId: String) {
        val row = dao.message(localId, accountId) ?: return
        if (row.state == RowState.REFUSED.name) dao.update(row.copy(state = RowState.QUEUED.name, lastError = null))
    }

    /**
     * Sends the queued messages of [accountId] in capture order. A media message waits until its
     * upload gave it a media id. A 4xx other than 408/429 refuses the message for good.
     */
    suspend fun flush(client: GuardApiClient, accountId: String): FlushResult {
        var attempted = 0
        var sent = 0
        var retryable = 0
        val errors = mutableListOf<Throwable>()
        for (row in dao.messagesInState(accountId, RowState.QUEUED.name)) {
            if (row.kind in ThreadUiMapper.MEDIA_KINDS && row.mediaId == null) continue
            // Another flush took it first.
            if (dao.claim(row.localId, accountId) == 0) continue
            attempted++
            val ref = refOf(row.threadKey) ?: continue
            val dto = ThreadMessageCreateDto(
                clientMessageId = row.localId, kind = row.kind, body = row.body.ifEmpty { null }, quick = row.quick,
                mediaId = row.mediaId, dutySessionId = row.dutySessionId, capturedAt = row.capturedAt,
                replyToSeq = row.replyToSeq, durationMs = row.durationMs, waveform = row.waveform,
                fileName = if (row.kind == "document") row.body else null,
                lat = row.lat, lng = row.lng, accuracyM = row.accuracyM,
            )
            when (val r = client.threadSend(ref.path, dto)) {
                is ApiResult.Ok -> {
                    sent++
                    mergeChange(accountId, r.value as ThreadMessageDto)
                }
                is ApiResult.Err -> {
                    val keep = r.status == -1 || r.status == 408 || r.status == 429 || r.status >= 500
                    if (keep) retryable++
                    errors += IllegalStateException(r.message)
                    dao.update(row.copy(
                        state = if (keep) RowState.QUEUED.name else RowState.REFUSED.name,
                        attempts = row.attempts + 1, lastError = r.message,
                    ))
                }
            }
        }
        return FlushResult(attempted, sent, errors, retryable)
    }

    /** Reads the newest page of [ref] and merges it; false when the read failed. */
    suspend fun refresh(client: GuardApiClient, accountId: String, ref: ThreadRef): Boolean {
        val page = client.threadPage(ref.path) as? ApiResult.Ok ?: return false
        val dto = page.value
        putThread(accountId, dto.thread)
        mergeThreadPage(dto, this, accountId, ref)
        return true
    }

    /** Reads the inbox: every thread row is refreshed, and unit threads of other sites go. */
    suspend fun refreshInbox(client: GuardApiClient, accountId: String): Boolean {
        val inbox = client.threadInbox() as? ApiResult.Ok ?: return false
        for (t in inbox.value.threads) putThread(accountId, t)
        inbox.value.threads.firstOrNull { it.kind == "unit" }?.siteId?.let { dao.dropOtherSiteUnits(accountId, it) }
        return true
    }

    /** Marks [ref] read through [throughSeq] here and on the server. */
    suspend fun markRead(client: GuardApiClient, accountId: String, ref: ThreadRef, throughSeq: Long): Boolean {
        val row = dao.thread(accountId, ref.key) ?: return false
        if (throughSeq <= row.guardReadSeq) return true
        dao.putThread(row.copy(guardReadWantedSeq = maxOf(row.guardReadWantedSeq, throughSeq)))
        val r = client.threadRead(ref.path, throughSeq) as? ApiResult.Ok ?: return false
        putThread(accountId, r.value.thread)
        return true
    }

    /** Stores a message the server returned over the row it stands for. */
    suspend fun mergeChange(accountId: String, m: ThreadMessageDto) {
        val key = refOf(dao.threadKeyOf(accountId, m.threadId))?.key ?: return
        val own = m.clientMessageId?.let { dao.message(it, accountId) }
        val old = own ?: dao.message("server:${m.id}", accountId)
        val row = ThreadMessageRow(
            localId = old?.localId ?: own?.localId ?: "server:${m.id}", accountId = accountId, threadKey = key,
            serverId = m.id, seq = m.seq, fromSide = m.from, authorName = m.authorName, kind = m.kind, body = m.body,
            quick = m.quick, mediaId = m.mediaId, mediaClientId = old?.mediaClientId, dutySessionId = old?.dutySessionId,
            capturedAt = m.capturedAt,
            capturedAtEpochMs = runCatching { Instant.parse(m.capturedAt).toEpochMilli() }.getOrDefault(old?.capturedAtEpochMs ?: 0L),
            createdAt = m.createdAt, state = RowState.SENT.name, replyToSeq = m.replyTo?.seq, replyFrom = m.replyTo?.from,
            replyPreview = m.replyTo?.preview, deleted = m.deleted, reactions = Reactions.encode(m.reactions),
            editedAt = m.editedAt, lat = m.location?.lat, lng = m.location?.lng, accuracyM = m.location?.accuracyM,
            forwarded = m.forwarded, durationMs = m.durationMs, waveform = m.waveform,
        )
        if (old == null) dao.insert(row) else dao.update(row)
    }

    private suspend fun putThread(accountId: String, t: ThreadDto) {
        val ref = refOf(if (t.kind == "guard") "guard:me" else "unit:${t.subject}") ?: return
        val old = dao.thread(accountId, ref.key)
        dao.putThread(ThreadRow(
            accountId = accountId, threadKey = ref.key, threadId = t.id, siteId = t.siteId,
            label = t.label ?: old?.label ?: defaultLabel(ref), lastSeq = t.lastSeq,
            fetchedSeq = old?.fetchedSeq ?: 0, guardDeliveredSeq = t.guard.deliveredSeq, guardReadSeq = t.guard.readSeq,
            guardReadWantedSeq = old?.guardReadWantedSeq ?: 0, peerDeliveredSeq = t.peer.deliveredSeq,
            peerReadSeq = t.peer.readSeq, peerReadByName = t.peer.readByName, lastMessageAt = t.lastMessageAt,
            syncedRev = old?.syncedRev ?: 0,
        ))
    }

    companion object {
        private const val PAGE = 50

        fun create(context: Context): ThreadRepository = ThreadRepository(GuardDatabase.get(context).threadDao())

        fun defaultLabel(ref: ThreadRef): String = when (ref) {
            ThreadRef.Central -> "Central"
            is ThreadRef.Unit -> "Depto"
        }

        /** The ref of a thread key, "guard:me" or "unit:<id>". */
        fun refOf(key: String?): ThreadRef? = when {
            key == ThreadRef.Central.key -> ThreadRef.Central
            key != null && key.startsWith("unit:") -> key.removePrefix("unit:").takeIf { it.isNotBlank() }?.let { ThreadRef.Unit(it) }
            else -> null
        }
    }
}
