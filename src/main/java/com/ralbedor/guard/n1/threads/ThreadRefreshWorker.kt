package com.ralbedor.guard.n1.threads

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.session.GuardCredentialStore

/**
 * Background refresh of a single thread. Input: `thread`, the thread's wire
 * value ("guard:me" or "unit:<id>"). Succeeds without work when the thread
 * value is unusable or the guard is not signed in; retries when the refresh
 * fails.
 */
class ThreadRefreshWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A missing input reads as an empty string, which matches neither prefix and ends the work
        // as success.
        val token = inputData.getString("thread").orEmpty()
        // Rebuild the typed ref from its wire value ("guard:me" / "unit:<id>").
        val ref = when {
            token == "guard:me" -> ThreadRef.Central
            token.startsWith("unit:") ->
                token.removePrefix("unit:").takeIf { it.isNotBlank() }?.let { ThreadRef.Unit(it) }
            else -> null
        } ?: return Result.success()
        val creds = GuardCredentialStore.get(applicationContext)
        val account = creds.profile.value?.accountId.orEmpty()
        // A signed-out guard returns success rather than retry, so the work is not rescheduled
        // while no credentials exist.
        if (creds.accessToken().isBlank() || account.isBlank()) return Result.success()
        val api = GuardApiClient(baseUrl = ApiEndpoints.base, accessToken = creds.accessToken())
        val repo = ThreadRepository.create(applicationContext)
        // Only a false refresh result schedules a retry; WorkManager then applies its backoff.
        return if (repo.refresh(api, account, ref)) Result.success() else Result.retry()
    }
}
