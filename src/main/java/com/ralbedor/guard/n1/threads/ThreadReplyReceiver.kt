package com.ralbedor.guard.n1.threads

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.location.LocationDuty
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.session.GuardCredentialStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles an inline reply typed into a thread notification: checks that the
 * reply belongs to the signed-in account and, for a unit thread, to the
 * guard's open duty, then stores the message, flushes the outbox and clears
 * the notification. A reply that fails these checks only clears the
 * notification.
 */
class ThreadReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Whitespace is trimmed, a blank reply becomes null and is rejected below, and text is
        // capped at 1000 characters.
        val text = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence("thread_reply_text")
            ?.toString()?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.take(1000)
        // Resolve + verify the target before going async: the checks stay
        // synchronous so nothing leaks past this method's lifetime.
        val target = intent.getStringExtra("thread_reply_thread").orEmpty()
            .let { token ->
                when {
                    token == "guard:me" -> ThreadRef.Central
                    token.startsWith("unit:") ->
                        token.removePrefix("unit:").takeIf { it.isNotBlank() }
                            ?.let { ThreadRef.Unit(it) }
                    else -> null
                }
            }
        // A missing extra gives id 0, so both cancel calls then target notification 0.
        val notificationId = intent.getIntExtra("thread_reply_notification", 0)
        val accountId = runCatching { GuardCredentialStore.get(context).profile.value?.accountId }
            .getOrNull().orEmpty()
        // Active-duty gate for the unit branch.
        val session = runCatching { LocationDuty.saved(context) }.getOrNull()
        // The account carried in the intent must equal the signed-in one; a unit reply also needs
        // a saved duty for that same account, while the central thread needs none.
        val trusted = text != null && target != null && accountId.isNotBlank() &&
            accountId == intent.getStringExtra("thread_reply_account") &&
            when (target) {
                ThreadRef.Central -> true
                is ThreadRef.Unit -> session?.accountId == accountId
            }
        if (text == null || target == null || !trusted) {
            context.getSystemService(NotificationManager::class.java)?.cancel(notificationId)
            return
        }
        // goAsync keeps the broadcast alive past onReceive until finish is called.
        val pending = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A failed send still flushes the outbox and clears the notification.
                runCatching {
                    val repo = ThreadRepository.create(appContext)
                    // Session and site ids are passed only for unit threads; the central thread
                    // always gets null for both.
                    repo.send(
                        accountId = accountId,
                        thread = target,
                        draft = Draft.Text(text, null),
                        sessionId = if (target is ThreadRef.Unit) session?.sessionId else null,
                        nowMs = System.currentTimeMillis(),
                        myLabel = repo.label(accountId, target),
                        siteId = if (target is ThreadRef.Unit) session?.siteId else null,
                    )
                }
                OutboxFlushWorker.enqueue(appContext, ApiEndpoints.base)
                appContext.getSystemService(NotificationManager::class.java)
                    ?.cancel(notificationId)
            } finally {
                // Runs even if the enqueue or cancel throws, so the pending result is always
                // finished.
                pending.finish()
            }
        }
    }
}
