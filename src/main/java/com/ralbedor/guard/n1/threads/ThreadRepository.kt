package com.ralbedor.guard.n1.threads

import kotlinx.coroutines.flow.Flow
import android.content.Context
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.ThreadDto
import com.ralbedor.guard.n1.api.ThreadForwardDto
import com.ralbedor.guard.n1.api.ThreadForwardFromDto
import com.ralbedor.guard.n1.api.ThreadMessageChangeDto
import com.ralbedor.guard.n1.api.ThreadMessageCreateDto
import com.ralbedor.guard.n1.api.ThreadMessageDto
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository.FlushResult
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.outbox.MediaOutboxDao
import com.ralbedor.guard.n1.outbox.MediaOutboxEntity
import com.ralbedor.guard.n1.outbox.MediaOutboxRepository
import com.ralbedor.guard.n1.outbox.mergeThreadPage
import java.time.Instant
import java.util.UUID

/**
 * The local copy of the guard's threads and the thread outbox: drafts are stored as QUEUED rows,
 * sent by [flush], and pages read from the server are merged over them by server id or
 * client message id. A photo, voice note or PDF waits in the media outbox ([media]) until it is
 * stored; [flushPhotos] then sends its message.
 */
class ThreadRepository(val dao: ThreadDao, val media: MediaOutboxDao) {

    /** The newest messages of [ref], oldest first. */
    suspend fun messages(accountId: String, ref: ThreadRef): List<ThreadMessageRow> =
        dao.recent(accountId, ref.key, PAGE)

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

    /** Queues [photo] (a JPEG) as a photo message of [thread], with [caption] as its text. */
    suspend fun sendPhoto(
        accountId: String, thread: ThreadRef, photo: CapturedPhoto, caption: String,
        siteId: String, sessionId: String?, nowMs: Long, myLabel: String?,
    ): ThreadMessageRow = sendMedia(accountId, thread, photo, "image/jpeg", siteId, sessionId, nowMs, myLabel) {
        Draft.Photo(it, caption)
    }

    /** Queues the recorded voice note [audio] (AAC in MP4) as an audio message of [thread]. */
    suspend fun sendAudio(
        accountId: String, thread: ThreadRef, audio: CapturedPhoto, durationMs: Long, waveform: String,
        siteId: String, sessionId: String?, nowMs: Long, myLabel: String?,
    ): ThreadMessageRow = sendMedia(accountId, thread, audio, "audio/mp4", siteId, sessionId, nowMs, myLabel) {
        Draft.Audio(durationMs, it, waveform)
    }

    /** Queues the PDF [document] named [fileName] as a document message of [thread]. */
    suspend fun sendDocument(
        accountId: String, thread: ThreadRef, document: CapturedPhoto, fileName: String,
        siteId: String, sessionId: String?, nowMs: Long, myLabel: String?,
    ): ThreadMessageRow = sendMedia(accountId, thread, document, "application/pdf", siteId, sessionId, nowMs, myLabel) {
        Draft.Document(it, fileName)
    }

    /**
     * Stores the message and puts its file in the media outbox, owned by the message's local id
     * (the owner the media transport reads a thread from), to be registered, uploaded and completed.
     */
    private suspend fun sendMedia(
        accountId: String, thread: ThreadRef, file: CapturedPhoto, mimeType: String, siteId: String,
        sessionId: String?, nowMs: Long, myLabel: String?, draft: (String) -> Draft,
    ): ThreadMessageRow {
        val clientMediaId = UUID.randomUUID().toString()
        val row = send(accountId, thread, draft(clientMediaId), sessionId, nowMs, myLabel, siteId)
        MediaOutboxRepository(media).enqueue(MediaOutboxEntity(
            clientMediaId = clientMediaId, accountId = accountId, incidentClientEventId = row.localId,
            localFilePath = file.path, capturedAtEpochMs = file.capturedTimeEpochMs, sha256 = file.sha256,
            sizeBytes = file.sizeBytes, mimeType = mimeType, createdAtEpochMs = nowMs, siteId = siteId,
        ))
        return row
    }

    /** Puts a refused message back in the queue. */
    suspend fun retry(accountId: String, localId: String) {
        val row = dao.message(accountId = accountId, localId = localId) ?: return
        if (row.state == RowState.REFUSED.name) dao.update(row.copy(state = RowState.QUEUED.name, lastError = null))
    }

    /**
     * Sends the queued messages of [accountId] in capture order. A media message waits until its
     * upload gave it a media id. A 4xx other than 408/429 refuses the message for good.
     */
    suspend fun flush(client: GuardApiClient, accountId: String): FlushResult =
        send(client, accountId, dao.inState(accountId, RowState.QUEUED.name).filter {
            it.kind !in ThreadUiMapper.MEDIA_KINDS || it.mediaId != null
        })

    /**
     * Sends the queued media messages whose file the media outbox has stored: each takes its
     * media id, and once sent its media is marked linked. Files still on their way wait.
     */
    suspend fun flushPhotos(client: GuardApiClient, accountId: String): FlushResult {
        val ready = mutableListOf<ThreadMessageRow>()
        for (row in dao.inState(accountId, RowState.QUEUED.name)) {
            if (row.kind !in ThreadUiMapper.MEDIA_KINDS || row.mediaClientId == null) continue
            val mediaId = row.mediaId ?: media.forOwner(accountId, row.localId)
                .firstOrNull { it.clientMediaId == row.mediaClientId && it.state in STORED }?.mediaId
                ?: continue
            ready += row.copy(mediaId = mediaId).also { if (row.mediaId == null) dao.update(it) }
        }
        return send(client, accountId, ready)
    }

    private suspend fun send(client: GuardApiClient, accountId: String, rows: List<ThreadMessageRow>): FlushResult {
        var attempted = 0
        var sent = 0
        var retryable = 0
        val errors = mutableListOf<String>()
        for (row in rows) {
            // Another flush took it first.
            if (dao.claim(row.localId, accountId) == 0) continue
            attempted++
            val ref = refOf(row.threadKey) ?: continue
            val dto = ThreadMessageCreateDto(
                clientMessageId = row.localId, kind = row.kind, body = row.body.takeIf { it.isNotEmpty() }, quick = row.quick,
                mediaId = row.mediaId, dutySessionId = row.dutySessionId, capturedAt = row.capturedAt,
                replyToSeq = row.replyToSeq, durationMs = row.durationMs, waveform = row.waveform,
                fileName = if (row.kind == "document") row.body else null,
                lat = row.lat, lng = row.lng, accuracyM = row.accuracyM,
            )
            when (val r = client.threadSend(ref.path, dto)) {
                is ApiResult.Ok -> {
                    sent++
                    mergeChange(accountId, r.value)
                }
                is ApiResult.Err -> {
                    val keep = r.status == -1 || r.status == 408 || r.status == 429 || r.status >= 500
                    if (keep) retryable++
                    errors += r.message
                    dao.update(row.copy(
                        state = if (keep) RowState.QUEUED.name else RowState.REFUSED.name,
                        attempts = row.attempts + 1, lastError = r.message,
                    ))
                }
            }
        }
        // A media message once sent has its media marked linked.
        val linked = rows.filter {
            it.kind in ThreadUiMapper.MEDIA_KINDS && it.mediaId != null &&
                dao.message(accountId = accountId, localId = it.localId)?.state == RowState.SENT.name
        }
        if (linked.isNotEmpty()) media.markLinked(accountId, linked.mapNotNull { it.mediaId })
        return FlushResult(attempted, sent, retryable, errors)
    }

    /** Reads the newest page of [ref] and merges it; false when the read failed. */
    suspend fun refresh(client: GuardApiClient, accountId: String, ref: ThreadRef): Boolean {
        val after = dao.thread(accountId, ref.key)?.syncedRev?.takeIf { it > 0 }
        val page = client.threadPage(ref.path, after) as? ApiResult.Ok ?: return false
        val dto = page.value
        putThread(accountId, dto.thread)
        mergeThreadPage(dto, this, accountId, ref)
        return true
    }

    /** Reads the inbox: every thread row is refreshed, and unit threads of other sites go. */
    suspend fun refreshInbox(client: GuardApiClient, accountId: String): Boolean {
        val inbox = client.threadInbox() as? ApiResult.Ok ?: return false
        for (t in inbox.value.threads) putThread(accountId, t)
        inbox.value.threads.firstOrNull { it.kind == "unit" }?.siteId?.let { dao.deleteUnitThreadsNotAt(accountId, it) }
        return true
    }

    /** Marks [ref] read through [throughSeq] here and on the server. */
    suspend fun markRead(client: GuardApiClient, accountId: String, ref: ThreadRef, throughSeq: Long): Boolean {
        val row = dao.thread(accountId, ref.key) ?: return false
        if (throughSeq <= row.guardReadSeq) return true
        dao.putThread(row.copy(guardReadWantedSeq = maxOf(row.guardReadWantedSeq, throughSeq)))
        val r = client.threadRead(ref.path, throughSeq) as? ApiResult.Ok ?: return false
        putThread(accountId, r.value)
        return true
    }

    /** Toggles the guard's [emoji] on a sent message: set unless it is already the guard's, then cleared. */
    suspend fun react(client: GuardApiClient, accountId: String, ref: ThreadRef, localId: String, emoji: String): ChangeResult {
        val row = dao.message(accountId = accountId, localId = localId)
        val id = row?.serverId ?: return ChangeResult.Rejected(null)
        val mine = row.reactions.split(',').any { it.split(':').let { p -> p.size == 3 && p[0] == emoji && p[2] == "1" } }
        return change(accountId, client.threadReact(ref.path, id, if (mine) null else emoji))
    }

    /** Replaces the text of the guard's sent message. */
    suspend fun edit(client: GuardApiClient, accountId: String, ref: ThreadRef, localId: String, body: String): ChangeResult {
        val id = dao.message(accountId = accountId, localId = localId)?.serverId ?: return ChangeResult.Rejected(null)
        return change(accountId, client.threadEdit(ref.path, id, body))
    }

    /** Deletes the guard's sent message for everyone; it stays as a deleted row. */
    suspend fun deleteForEveryone(client: GuardApiClient, accountId: String, ref: ThreadRef, localId: String): ChangeResult {
        val id = dao.message(accountId = accountId, localId = localId)?.serverId ?: return ChangeResult.Rejected(null)
        return change(accountId, client.threadDelete(ref.path, id))
    }

    /** Hides a message from this guard's view: on the server once it is there, then here. */
    suspend fun hide(client: GuardApiClient, accountId: String, ref: ThreadRef, localId: String?): ChangeResult {
        val row = localId?.let { dao.message(accountId = accountId, localId = it) } ?: return ChangeResult.Rejected(null)
        val id = row.serverId
        if (id != null) (client.threadHide(ref.path, id) as? ApiResult.Err)?.let { return failed(it) }
        dao.delete(row.localId, accountId)
        return ChangeResult.Done
    }

    /** Forwards a sent message of [from] into [to] as the guard's own, tied to [sessionId]. */
    suspend fun forward(
        client: GuardApiClient, accountId: String, from: ThreadRef, localId: String, to: ThreadRef,
        sessionId: String?, nowMs: Long,
    ): ChangeResult {
        val seq = dao.message(accountId = accountId, localId = localId)?.seq ?: return ChangeResult.Rejected(null)
        val (kind, subject) = when (from) {
            ThreadRef.Central -> "guard" to "me"
            is ThreadRef.Unit -> "unit" to from.unitId
        }
        return change(accountId, client.threadForward(to.path, ThreadForwardDto(
            clientMessageId = UUID.randomUUID().toString(), capturedAt = Instant.ofEpochMilli(nowMs).toString(),
            dutySessionId = sessionId, from = ThreadForwardFromDto(kind, subject, seq),
        )))
    }

    /** Drops a message that was never sent (queued or refused) from this device. */
    suspend fun discard(accountId: String, localId: String) {
        dao.delete(localId, accountId)
    }

    /** Stores the thread and message of a change; a network failure is [ChangeResult.Offline]. */
    private suspend fun change(accountId: String, r: ApiResult<ThreadMessageChangeDto>): ChangeResult = when (r) {
        is ApiResult.Ok -> {
            putThread(accountId, r.value.thread)
            mergeChange(accountId, r.value.message)
            ChangeResult.Done
        }
        is ApiResult.Err -> failed(r)
    }

    private fun failed(r: ApiResult.Err): ChangeResult =
        if (r.status == -1) ChangeResult.Offline else ChangeResult.Rejected(r.code)

    /**
     * Stores a message the server returned over the row it stands for: this device's own row by
     * client message id, else the row of its server id; its thread is the own row's, else the
     * thread stored with its server thread id.
     */
    suspend fun mergeChange(accountId: String, m: ThreadMessageDto) {
        val own = m.clientMessageId?.let { dao.message(accountId = accountId, localId = it) }
        val key = own?.threadKey ?: refOf(m.threadId?.let { dao.threadKeyOf(accountId, it) })?.key ?: return
        val old = own ?: dao.message(accountId = accountId, localId = "server:${m.id}")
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

    /** Messages of [accountId] still waiting to be sent. */
    fun observeOutboxCount(accountId: String): Flow<Int> = dao.observeQueuedCount(accountId)

    /** Drops the unit threads kept for [accountId], as when the account leaves the phone. */
    suspend fun clearUnitThreads(accountId: String) = dao.deleteUnitThreads(accountId)

    companion object {
        private const val PAGE = 50

        /** Media outbox states in which the file is on the server. */
        private val STORED = setOf("stored", "linked")

        fun create(context: Context): ThreadRepository =
            GuardDatabase.get(context).let { ThreadRepository(it.threadDao(), it.mediaOutboxDao()) }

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
