/*
 * Drains every on-device outbox to the server and keeps a per-account link between a clock-in and
 * the session it was confirmed under. enqueue merges bursts of callers on the worker's shared
 * executor and hands one unique, network-bound WorkManager request to submit. flushAll sends each
 * queue in a fixed order and reports whether anything asks for another try. openShift,
 * releasedSession and release share a properties file per account under held-duty-work that pairs
 * a clock-in's clientEventId with its sessionId. unsent counts rows still held for shifts that are
 * no longer in play.
 */
package com.ralbedor.guard.n1.outbox

import android.app.NotificationManager
import android.content.Context
import androidx.room.Room
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ClockInRequest
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.evidence.PhotoStore
import com.ralbedor.guard.n1.face.FaceAttachmentStore
import com.ralbedor.guard.n1.patrol.PatrolSessionStore
import com.ralbedor.guard.n1.location.LocationDuty
import com.ralbedor.guard.n1.residentsos.ResidentSosAlertRepository
import com.ralbedor.guard.n1.threads.ThreadRepository
import com.ralbedor.guard.n1.ui.EnterDutyClientEventStore
import com.ralbedor.guard.n1.ui.EnterDutyRecord
import com.ralbedor.guard.n1.ui.EnterDutyReply
import com.ralbedor.guard.n1.ui.PendingClockOutStore
import java.io.File
import java.util.Properties
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

object OutboxLogic {

    /**
     * enqueue, submit and flushRunning all use this one name, so they all see and change the same
     * chain of flush work.
     */
    private const val UNIQUE_FLUSH_WORK = "scg-n4-outbox-flush"

    /** The process-wide database, built on first use by [GuardDatabase.get]. */
    fun get(context: Context): GuardDatabase = GuardDatabase.get(context)

    /** The process's one quarantine file, see [FilePositionQuarantine.get]. */
    fun quarantine(context: Context): FilePositionQuarantine = FilePositionQuarantine.get(context)

    fun enqueue(context: Context, apiBase: String) {
        val scheduler = OutboxFlushWorker.scheduler
        // Only the first caller starts a drain; later callers just replace the pending request.
        val pending = scheduler.pending
        // pending holds the newest context and apiBase pair. If a pair was already stored, a drain
        // task is already queued and will pick up this newer pair, so this call returns.
        if (pending.getAndSet(context.applicationContext to apiBase) != null) return
        scheduler.executor.execute {
            // The task takes the newest pair and clears the slot. Any caller after this point
            // finds the slot empty and queues a new task. If the slot is already empty, there is
            // nothing left to do.
            val (appContext, base) = pending.getAndSet(null) ?: return@execute
            // A running flush may have read its tables already, so one more flush waits behind it;
            // a flush already waiting reads them when it starts.
            val states = runCatching {
                // This waits at most two seconds. A timeout or any other failure gives an empty
                // list, which makes behind false, so KEEP is used.
                WorkManager.getInstance(appContext).getWorkInfosForUniqueWork(UNIQUE_FLUSH_WORK).get(2, TimeUnit.SECONDS).map { it.state }
            }.getOrDefault(emptyList())
            // With states [RUNNING], behind is true and a flush is chained after the running one.
            // With [RUNNING, ENQUEUED] or with [], KEEP is used: the waiting flush stays, or new
            // work is queued.
            val behind = WorkInfo.State.RUNNING in states && WorkInfo.State.ENQUEUED !in states && WorkInfo.State.BLOCKED !in states
            submit(if (behind) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP, appContext, base)
        }
    }

    /**
     * The result is true when any flush under the unique name is RUNNING. It is also true when the
     * lookup fails or takes longer than two seconds.
     */
    fun flushRunning(context: Context) = runCatching {
        WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork(UNIQUE_FLUSH_WORK)
            .get(2, TimeUnit.SECONDS)
            .any { info -> info.state == WorkInfo.State.RUNNING }
    }.getOrDefault(true)

    /**
     * This returns the stored clock-in together with its session, but only when the held-duty-work
     * file matches that clock-in. It returns null for a blank account, for a store that cannot be
     * read, or when no file matches.
     */
    internal fun openShift(context: Context, accountId: String): Pair<EnterDutyRecord, String>? {
        if (accountId.isBlank()) return null
        val record = runCatching { EnterDutyClientEventStore(File(context.filesDir, "enter-duty-client-event")).read(accountId) }.getOrNull() ?: return null
        val sessionId = releasedSession(context, record) ?: return null
        return record to sessionId
    }

    internal fun releasedSession(context: Context, record: EnterDutyRecord): String? {
        val saved = Properties()
        // The file name is the account id's UTF-8 bytes as two-digit hex, joined by joinToString's
        // default ", " separator, so "ab" becomes "61, 62". release builds the same name and must
        // stay in step with this. A missing or unreadable file gives null.
        if (runCatching { File(File(context.filesDir, "held-duty-work"), record.accountId.encodeToByteArray().joinToString { byte -> "%02x".format(byte.toInt() and 0xff) }).inputStream().use(saved::load) }.isFailure) return null
        val sessionId = saved.getProperty("sessionId")
        // A file written for another clock-in, where clientEventId differs, counts as not
        // released. So does a file with a missing or blank sessionId.
        return if (sessionId.isNullOrBlank() || saved.getProperty("clientEventId") != record.clientEventId) null else sessionId
    }

    fun submit(policy: ExistingWorkPolicy, context: Context, apiBase: String) {
        // The request is held until a network connection exists, and it carries apiBase as input
        // data under the key "apiBase".
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<OutboxFlushWorker>()
            .setConstraints(constraints)
            .setInputData(workDataOf("apiBase" to apiBase))
            .build()
        // The unique name lets the policy decide what happens to a flush already queued. enqueue
        // passes KEEP, so a waiting flush is left in place, and APPEND_OR_REPLACE behind a running
        // one with none waiting.
        WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_FLUSH_WORK, policy, request)
    }

    /** Runs [block], returning null on any failure other than cancellation. */
    suspend fun <T> attempt(block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        // Rethrowing lets coroutine cancellation go on up instead of turning into null. Throwables
        // that are not Exceptions are not caught either.
        throw e
    } catch (e: Exception) {
        null
    }

    /**
     * The result is true when any queue reports a retryable failure, or when positions asks for a
     * retry. Failures that cannot be retried do not make it true.
     */
    internal suspend fun flushAll(context: Context, client: GuardApiClient, accountId: String): Boolean {
        val checkpoints = CheckpointOutboxRepository.create(context)
        // The lambdas give the drain four things: how to send a clock-in, built from the stored
        // record and an optional face attachment; an empty callback; settle for each reply; and a
        // step that sends checkpoint points, then returns the count of waiting marks for the
        // account.
        val clockIns = PendingClockInDrain.flush(
            EnterDutyClientEventStore(File(context.filesDir, "enter-duty-client-event")),
            runCatching { LocationDuty.saved(context) }.getOrNull(),
            accountId,
            { record, face ->
                client.enterDuty(
                    ClockInRequest(
                        record.siteId, record.lat, record.lng, record.shiftId, record.clientEventId,
                        record.overrideReason, record.overrideRequestId,
                        face = face?.face, faceEnroll = face?.faceEnroll, faceUnavailable = face?.faceUnavailable,
                    ),
                )
            },
            // Its outcome reaches the app through PendingClockInDrain.outcomes.
            { },
            { record, reply -> settle(context, record, reply) },
            { checkpoints.flushPoints(client, accountId); checkpoints.marksWaiting(accountId) },
            FaceAttachmentStore.create(context),
        )

        // release rewrites the link file only when it differs, and it ignores failures in its
        // database and patrol-store steps. Calling it on every flush therefore retries those steps
        // for the open shift.
        openShift(context, accountId)?.let { (record, sessionId) -> release(context, record, sessionId) }

        val sos = ResidentSosAlertRepository(get(context).residentSosAlertDao()).flush(client, accountId)
        // Each closed alert's notification is cancelled by the hash of "resident-sos:" plus its
        // dispatch id. A notification is removed only if it was posted under the same string.
        for (alert in sos.closed) {
            context.getSystemService(NotificationManager::class.java)
                ?.cancel("resident-sos:${alert.dispatchId}".hashCode())
        }

        // Points are sent again here even though the clock-in step may already have sent them.
        val points = checkpoints.flushPoints(client, accountId)
        val incidents = IncidentOutboxRepository.create(context).flush(client, accountId)
        val sosDetails = SosDetailsOutboxRepository(get(context)).flush(client, accountId)
        val threads = ThreadRepository.create(context)
        val threadMessages = threads.flush(client, accountId)
        val postOrderAcks = PostOrderAckOutboxRepository(get(context).postOrderAckOutboxDao()).flush(client, accountId)
        val tasks = TaskOutboxRepository.create(context).flush(client, accountId)
        val porter = PorterEventOutboxRepository(
            get(context).porterEventDao(),
            MediaOutboxRepository(get(context).mediaOutboxDao()),
            PhotoStore(context),
        ).flush(client, accountId)
        val parcels = ParcelEventOutboxRepository(get(context).parcelEventDao()).flush(client, accountId)

        val photoStore = PhotoStore(context)
        // Each sent logbook event's local photo can be removed through photoStore.delete. Stored
        // paths become Files, and cacheDir is handed in as working space.
        val logbookEvents = LogbookEventOutboxRepository(
            get(context).logbookEventDao(),
            { path -> File(path) },
            photoStore::delete,
            context.cacheDir,
        ).flush(client, accountId)

        val database = get(context)
        val logbookEventDao = database.logbookEventDao()
        // Notes refer to their logbook entry by its server id, which is looked up through the
        // event table. They come after the events so that entries sent on this same pass already
        // have ids.
        val logbookNotes = LogbookNoteOutboxRepository(
            database.logbookNoteDao(),
            { localEntryId -> logbookEventDao.serverId(localEntryId) },
        ).flush(accountId, client::addLogbookNote)
        val logbookEdits = LogbookEditOutboxRepository(get(context).logbookEditDao()).flush(accountId, client::updateLogbookEntry)
        val residentRequests = ResidentRequestOutboxRepository(get(context).residentRequestDao()).flush(client, accountId)
        val householdEdits = HouseholdEditOutboxRepository(get(context).householdEditDao())
            .flush(accountId, client)
        // Positions report a retry flag of their own instead of a FlushResult. That flag is
        // checked separately at the end.
        val positions = PositionOutboxRepository(
            get(context).positionOutboxDao(),
            quarantine(context),
            PositionSeqFloor(context),
            SessionOwnerStore(context),
        ).flush(client, accountId)
        // The media result is converted to a FlushResult so it fits the list below. An error
        // without a message is reported by its class's simple name.
        val media = MediaOutboxRepository(get(context).mediaOutboxDao())
            .flush(accountId, GuardMediaTransport(client, context), System.currentTimeMillis())
            .let { sent ->
                CheckpointOutboxRepository.FlushResult(sent.attempted, sent.succeeded, sent.retryable, sent.errors.map { it.message ?: it.javaClass.simpleName })
            }
        val photos = threads.flushPhotos(client, accountId)
        // Round closes are sent after all the other queues.
        val closes = checkpoints.flushCloses(client, accountId)

        // A pending clock-out is only sent once no round marks are left waiting.
        val clockOutStore = PendingClockOutStore(File(context.filesDir, "pending-clock-out"))
        val waitingMarks = checkpoints.roundWorkWaiting(accountId)
        val pendingClockOut = clockOutStore.read(accountId)
        val clockOut = when {
            pendingClockOut == null -> CheckpointOutboxRepository.FlushResult(0, 0, 0, emptyList())
            // With 3 marks waiting, the result is 0 attempted and 1 retryable, with the message
            // "clock-out waits for 3 marks". That makes flushAll return true, so another flush is
            // asked for, and the clock-out stays stored.
            waitingMarks > 0 -> CheckpointOutboxRepository.FlushResult(0, 0, 1, listOf("clock-out waits for $waitingMarks marks"))
            else -> {
                // The claim is built only when the pending clock-out has an actedAt value;
                // otherwise null is sent.
                val claim = pendingClockOut.actedAt?.claim(context.contentResolver)
                val sessionId = pendingClockOut.serverSessionId
                val reply = client.clockOut(sessionId, claim)
                // A session the server no longer knows counts as already clocked out.
                val failure = (reply as? ApiResult.Err)?.takeUnless { err ->
                    err.status == 404 && err.message.contains("session_not_found_or_inactive")
                }
                if (failure != null) {
                    val status = failure.status
                    // Status -1, 408, 429 and 5xx are retryable, so a 503 makes flushAll return
                    // true. A 400 is not retryable and only records "clock-out 400". In both cases
                    // the clock-out stays stored, because only the success path clears it.
                    val retryable = status == -1 || status == 408 || status == 429 || status in 500..599
                    CheckpointOutboxRepository.FlushResult(1, 0, if (retryable) 1 else 0, listOf("clock-out $status"))
                } else {
                    clockOutStore.clear(accountId)
                    // The confirmed session id is published only after the stored clock-out has
                    // been cleared.
                    PendingClockOutDrain.confirmed.value = sessionId
                    CheckpointOutboxRepository.FlushResult(1, 1, 0, emptyList())
                }
            }
        }

        val results = listOf(
            clockIns,
            sos.result,
            points,
            incidents,
            sosDetails,
            threadMessages,
            postOrderAcks,
            tasks,
            porter,
            parcels,
            logbookEvents,
            logbookNotes,
            logbookEdits,
            residentRequests,
            householdEdits,
            media,
            photos,
            closes,
            clockOut,
        )
        // Only retryable failures count here. Attempted and succeeded totals do not affect the
        // result.
        return results.any { it.retryableFailures > 0 } || positions.retry
    }

    /**
     * The link file is written first, and only a failed write returns false. The held-duty release
     * in the database and in the patrol store is then attempted, and failures there are ignored,
     * so the result is still true.
     */
    internal suspend fun release(context: Context, record: EnterDutyRecord, sessionId: String): Boolean {
        val accountId = record.accountId
        // When the file already links this clientEventId to this session, the write is skipped.
        if (releasedSession(context, record) != sessionId) {
            val saved = Properties().apply {
                setProperty("clientEventId", record.clientEventId)
                setProperty("sessionId", sessionId)
            }
            attempt {
                val directory = File(context.filesDir, "held-duty-work")
                directory.mkdirs()
                val file = File(directory, accountId.encodeToByteArray().joinToString { byte -> "%02x".format(byte.toInt() and 0xff) })
                file.outputStream().use { stream -> saved.store(stream, null) }
            } ?: return false
        }

        val db = get(context)
        attempt { db.releaseHeldDuty(accountId, record.shiftId, sessionId) }
        val store = PatrolSessionStore.create(context)
        attempt { store.release(accountId, record.shiftId, sessionId) }
        return true
    }

    /**
     * Only Confirmed can lead to Released, and even then only if the link file was written.
     * Unconfirmed and pending overrides stay Waiting.
     */
    internal suspend fun settle(context: Context, record: EnterDutyRecord, reply: EnterDutyReply): HeldDutyWork.Settled = when (reply) {
        is EnterDutyReply.Confirmed ->
            if (release(context, record, reply.sessionId)) HeldDutyWork.Settled.Released(reply.sessionId) else HeldDutyWork.Settled.Waiting
        is EnterDutyReply.Unconfirmed -> HeldDutyWork.Settled.Waiting
        is EnterDutyReply.OverridePending -> HeldDutyWork.Settled.Waiting
        is EnterDutyReply.ShiftFinished, is EnterDutyReply.Rejected, is EnterDutyReply.NeedsOverride,
        is EnterDutyReply.OverrideRefused, is EnterDutyReply.FaceRefused -> {
            // Final refusals report the account's unsent work, counted with no session of their
            // own to exclude. If the count fails, the result is Waiting instead.
            val work = attempt { unsent(context, record.accountId, null) }
            work?.let { kept -> HeldDutyWork.Settled.Kept(kept) } ?: HeldDutyWork.Settled.Waiting
        }
    }

    /**
     * Counts rows held under shifts other than the given sessionId and the open shift's id. A
     * blank account gives an empty UnsentDutyWork.
     */
    suspend fun unsent(context: Context, accountId: String, sessionId: String?): UnsentDutyWork {
        if (accountId.isBlank()) return UnsentDutyWork()
        val db = get(context)
        val heldShiftId = openShift(context, accountId)?.first?.shiftId
        val shiftIds = setOfNotNull(sessionId, heldShiftId)

        // Rows that belong to a shift still in play are not counted as unsent.
        fun unsent(rows: List<HeldRows>) = rows.filterNot { held -> held.shiftId in shiftIds }

        val legacyHeld = runCatching { PatrolSessionStore.create(context).heldShifts(accountId) }.getOrNull().orEmpty()
            .filterNot(shiftIds::contains)
        val incidents = unsent(db.incidentOutboxDao().heldRows(accountId))
        val pending = unsent(db.logbookEventDao().heldRows(accountId))
        val current = unsent(db.postOrderAckOutboxDao().heldRows(accountId))
        // Each legacy held shift counts as one flush job, whatever it holds.
        val flushJobs = legacyHeld.size
        val incidentPhotos = incidents.sumOf { held -> held.rowCount }
        val logbookPhotos = pending.sumOf { held -> held.rowCount }
        val postOrderAcks = current.sumOf { held -> held.rowCount }
        // The scopes are the distinct shift ids that still hold rows, from all three tables and
        // the legacy list.
        val scopes = ((current + pending + incidents).map { held -> held.shiftId } + legacyHeld).toSet()
        return UnsentDutyWork(flushJobs, incidentPhotos, logbookPhotos, postOrderAcks, scopes)
    }
}
