package com.ralbedor.guard.n1.outbox

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.location.LocationDuty
import com.ralbedor.guard.n1.session.GuardCredentialStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * WorkManager job that flushes the outbox. Returns success when there is no signed-in session, and
 * asks for a retry when flushAll reports that one is needed.
 */
class OutboxFlushWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val base = inputData.getString("apiBase") ?: ApiEndpoints.base
        val creds = GuardCredentialStore.get(applicationContext)
        val accountId = creds.profile.value?.accountId ?: ""
        // A missing profile yields an empty account id, so either blank value ends the job as
        // success rather than failure or retry.
        if (creds.accessToken().isBlank() || accountId.isBlank()) return Result.success() // no signed-in session
        // The callback reads LocationDuty.running each time it runs, not once when the client is
        // built.
        val client = GuardApiClient(base, creds.accessToken(), { creds.expire(null, LocationDuty.running.get()) })
        // A true result from flushAll means work remains, so it maps to retry.
        return if (OutboxLogic.flushAll(applicationContext, client, accountId)) Result.retry() else Result.success()
    }

    /**
     * The enqueue drain of [OutboxLogic.enqueue]: [executor] submits the work and [pending] holds
     * the newest request (application context and API base) not yet taken by a drain.
     */
    class Scheduler(
        val executor: ExecutorService,
        val pending: AtomicReference<Pair<Context, String>?> = AtomicReference(null),
    )

    /**
     * One thread runs enqueued tasks in submission order; being a daemon, it never keeps the
     * process alive.
     */
    companion object {
        /** Runs outbox enqueue work on a single daemon thread. */
        @JvmField
        val scheduler = Scheduler(
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "outbox-enqueue").apply { isDaemon = true }
            },
        )

        /** Asks for a flush against [apiBase] once the network is up ([OutboxLogic.enqueue]). */
        fun enqueue(context: Context, apiBase: String) = OutboxLogic.enqueue(context, apiBase)
    }
}
