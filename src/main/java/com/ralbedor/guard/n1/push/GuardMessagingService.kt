/*
 * Handles Firebase Cloud Messaging pushes for the guard app and routes each one by its parsed
 * type. Incoming calls ring through CallController. Thread pushes refresh the cached thread and
 * decide whether to notify. Visit pushes look up the invitation, but only for guards on duty at
 * the site. Any other push goes to the resident SOS handler, and a generic notification is shown
 * when that handler declines it. Every notification is posted through showNotification, which
 * derives a stable notification id, builds the MainActivity tap intent and, where allowed, adds an
 * inline reply action. Network reads run on Dispatchers.IO while the service thread blocks for up
 * to 8 seconds.
 */
package com.ralbedor.guard.n1.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import cl.safedipro.guardia.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.calls.CallController
import com.ralbedor.guard.n1.calls.CallMode
import com.ralbedor.guard.n1.location.LocationDuty
import com.ralbedor.guard.n1.porter.UnitName
import com.ralbedor.guard.n1.residentsos.ResidentSosDuty.onDutyAt
import com.ralbedor.guard.n1.residentsos.ResidentSosPushHandler
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.threads.ThreadPushOutcome
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.ThreadRefreshWorker
import com.ralbedor.guard.n1.threads.ThreadReplyReceiver
import com.ralbedor.guard.n1.threads.ThreadRepository
import com.ralbedor.guard.n1.threads.ThreadScreen
import com.ralbedor.guard.n1.threads.ThreadUiMapper
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.MainActivity
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Guard app pushes: turns the data payload into a [PushRoute], emits it on the
 * push bus and shows the notification (thread messages, visits, resident SOS).
 * Incoming calls ring through [CallController] instead.
 */
class GuardMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val route = PushRoute.of(message.data)
        // A payload that PushRoute.of cannot parse is dropped without a bus event or a
        // notification.
        if (route == null) return
        // There is no return here, so a session_revoked push continues to the bus emit and the
        // branches below after the credential expires.
        if (route.type == "session_revoked") {
            // The session was closed remotely: expire the local credential.
            GuardCredentialStore.get(this).expire(null, true)
        }
        if (route.type == "call_incoming") {
            // Ring through CallController, whose ringing call posts its own notification.
            val callData = message.data
            val callId = callData["callId"]?.takeIf { it.isNotBlank() }
            // A call rings only when it has a non-blank callId and a stored access token.
            // Otherwise it is dropped, and call pushes never reach the push bus.
            if (callId != null && GuardCredentialStore.get(this).accessToken().isNotBlank()) {
                runBlocking {
                    // A missing or unknown mode falls back to a voice call.
                    val advertised = CallMode.from(callData["mode"]) ?: CallMode.Voice
                    CallController.ring(this@GuardMessagingService, callId, advertised)
                }
            }
            return
        }
        // tryEmit does not suspend and its result is ignored, so an event the bus cannot take is
        // lost.
        PushEvents._events.tryEmit(GuardPushEvent(route.type, route.siteId, route.thread))
        val thread = route.thread
        if (thread != null) {
            // Unit-thread pushes are silent for guards not on duty; otherwise the
            // thread is refreshed and the push buzzes only when the thread is not on screen.
            val siteId = route.siteId
            val store = GuardCredentialStore.get(this)
            // runCatching turns any failure while reading the profile into a blank id, which leads
            // to the Silent outcome.
            val accountId = runCatching { store.profile.value?.accountId }.getOrNull().orEmpty()
            val outcome =
                if (accountId.isBlank() || store.accessToken().isBlank()) {
                    ThreadPushOutcome.Silent // no credential
                } else {
                    // The pair is compared with the pair ThreadScreen holds, so a screen open for
                    // another account or thread does not count as showing.
                    val showing = ThreadScreen.showing == (accountId to thread)
                    val onDuty =
                        if (siteId != null) {
                            onDutyAt(this, accountId, siteId)
                        } else {
                            LocationDuty.running.get()
                        }
                    val isUnit = thread is ThreadRef.Unit
                    // Only unit threads are gated by duty. Central threads pass through for any
                    // signed-in guard.
                    if (isUnit && !onDuty) {
                        ThreadPushOutcome.Silent
                    } else {
                        if (!showing) {
                            val api = GuardApiClient(ApiEndpoints.base, store.accessToken())
                            val repo = ThreadRepository.create(this)
                            // async is started in its own scope, so when the timed wait below
                            // gives up, the refresh is not cancelled and may still finish later.
                            val reading = CoroutineScope(Dispatchers.IO).async { repo.refresh(api, accountId, thread) }
                            // The result is null on timeout, so the check below treats a timeout
                            // the same as a refresh that returned false.
                            val read = runBlocking { withTimeoutOrNull(8_000) { reading.await() } }
                            if (read != true) {
                                // Refresh failed or timed out: retry in the background once online.
                                val request =
                                    OneTimeWorkRequest.Builder(ThreadRefreshWorker::class.java)
                                        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                                        .setInputData(workDataOf("thread" to thread.key))
                                        .build()
                                // The unique name per thread key with REPLACE keeps at most one
                                // pending retry per thread. A newer failure replaces the queued
                                // one.
                                WorkManager.getInstance(this).enqueueUniqueWork("scg-thread-" + thread.key, ExistingWorkPolicy.REPLACE, request)
                            }
                        }
                        // While the thread is on screen, no refresh starts here and no
                        // notification is posted.
                        if (showing) ThreadPushOutcome.Silent else ThreadPushOutcome.Notify
                    }
                }
            if (outcome == ThreadPushOutcome.Notify) {
                // A missing or non-numeric seq leaves this null, which always falls back to the
                // generic body.
                val seq = message.data["seq"]?.toLongOrNull()
                // Body excerpt only when the cached latest peer message covers the
                // pushed seq; otherwise the generic body is shown.
                val excerptAccountId = runCatching { GuardCredentialStore.get(this).profile.value?.accountId }.getOrNull().orEmpty()
                val excerpt =
                    if (excerptAccountId.isBlank()) {
                        null
                    } else {
                        val rows =
                            runBlocking {
                                // The cached rows as they stand; this does not wait for the refresh.
                                ThreadRepository.create(this@GuardMessagingService).messages(excerptAccountId, thread)
                            }
                        // This takes the newest cached row from the other side that has a sequence
                        // number.
                        val latestPeer = rows.lastOrNull { it.fromSide == "peer" && it.seq != null }
                        // For a pushed seq of 42, a cached peer seq of 41 gives the generic body,
                        // while 42 or higher gives the excerpt.
                        if (latestPeer != null && seq != null && latestPeer.seq!! >= seq) {
                            // Runs of whitespace, including newlines, collapse to single spaces so
                            // the excerpt fits on one line.
                            val text = ThreadUiMapper.message(latestPeer, null, thread).text.replace(Regex("\\s+"), " ").trim()
                            when {
                                text.isEmpty() -> null
                                // A 100-character text becomes its first 79 characters, with
                                // trailing spaces trimmed, plus an ellipsis, so the result is at
                                // most 80 characters.
                                text.length > 80 -> text.take(79).trimEnd() + "…"
                                else -> text
                            }
                        } else {
                            null
                        }
                    }
                showNotification(route.copy(body = excerpt ?: route.body), channelId = "guard_messages_v2", publicVersion = true)
            }
            return
        }
        if (VisitPush.TYPES.contains(route.type)) {
            // Visit pushes only notify guards on duty at the site; the invitation is
            // fetched to show visitor and unit, falling back to the generic body.
            val invitationId = message.data["invitationId"]
            val store = GuardCredentialStore.get(this)
            val accountId = runCatching { store.profile.value?.accountId }.getOrNull().orEmpty()
            val siteId = route.siteId
            // If any of these four conditions fails, the visit push ends here with no
            // notification.
            if (siteId != null && accountId.isNotBlank() && store.accessToken().isNotBlank() &&
                onDutyAt(this, accountId, siteId)
            ) {
                val invitation =
                    if (invitationId != null) {
                        val api = GuardApiClient(ApiEndpoints.base, store.accessToken())
                        val reading = CoroutineScope(Dispatchers.IO).async { api.getVisitInvitation(siteId, invitationId) }
                        val fetched = runBlocking { withTimeoutOrNull(8_000) { reading.await() } }
                        // A timeout (null) or any non-Ok result leaves the invitation null, so the
                        // generic body is used.
                        if (fetched is ApiResult.Ok) fetched.value?.invitation else null
                    } else {
                        null
                    }
                val line =
                    if (invitation != null) {
                        val parts = mutableListOf(invitation.visitorName.trim(), UnitName.of(invitation.unitLabel, "Depto"))
                        if (route.type == "visit_expected") {
                            runCatching {
                                // validFrom is shown in ChileTime.ZONE with periods removed. A
                                // parse or format failure leaves the time out of the line.
                                VisitPush.WHEN.format(Instant.parse(invitation.validFrom).atZone(ChileTime.ZONE)).replace(".", "")
                            }.getOrNull()?.let { parts.add(it) }
                        }
                        // The parts are joined with " · ", giving visitor · unit and, for
                        // visit_expected, a third part with the time.
                        parts.joinToString(" · ")
                    } else {
                        null
                    }
                // Passing the invitation id as cancelKey gives each invitation its own
                // notification id, so a later push for the same invitation replaces the earlier
                // one.
                showNotification(route.copy(body = line ?: route.body), cancelKey = invitationId, publicVersion = true)
            }
            return
        }
        val push = ResidentSosPushHandler(this)
        // handle reports whether it took the route. If it did not, the push is shown on the
        // default guard_push channel.
        val handled = runBlocking { push.handle(route, System.currentTimeMillis()) }
        if (!handled) showNotification(route)
    }

    override fun onNewToken(token: String) {
        // Register the token only while signed in.
        if (GuardCredentialStore.get(this).accessToken().isBlank()) return
        // Registration runs through the worker rather than inline in this callback.
        PushTokenWorker.enqueue(this, token)
    }

    private fun showNotification(
        route: PushRoute,
        channelId: String = "guard_push",
        cancelKey: String? = null,
        publicVersion: Boolean = false,
    ) {
        val manager = getSystemService(NotificationManager::class.java)
        // The channel is ensured before building, so the channelId passed in exists when notify is
        // called.
        PushChannels.ensureChannel(this)
        val intent =
            Intent(this, MainActivity::class.java).apply {
                // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity at the top of the task
                // instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("scg.push.screen", route.screen.name)
                route.dispatchId?.let { putExtra("scg.push.dispatchId", it) }
                route.thread?.let { putExtra("scg.push.thread", it.key) }
            }
        // One notification per push type and thread / invitation / dispatch.
        val notifId = (route.type + (route.thread?.key ?: cancelKey ?: route.dispatchId.orEmpty())).hashCode()
        val pendingFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // Using notifId as the request code keeps each notification's tap intent separate, and
        // UPDATE_CURRENT refreshes its extras when the id repeats.
        val pending = PendingIntent.getActivity(this, notifId, intent, pendingFlags)
        val builder =
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(route.title)
                .setContentText(route.body)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
        route.thread?.let { builder.setCategory(NotificationCompat.CATEGORY_MESSAGE) }
        // Reply from the notification shade: Central threads whenever signed in,
        // unit threads only while the saved duty belongs to the signed-in account.
        val accountId = runCatching { GuardCredentialStore.get(this).profile.value?.accountId }.getOrNull().orEmpty()
        // Any failure while loading the saved duty counts as no duty, which withholds the reply
        // action on unit threads.
        val duty = runCatching { LocationDuty.saved(this) }.getOrNull()
        val thread = route.thread
        val canReply =
            accountId.isNotBlank() &&
                when (thread) {
                    ThreadRef.Central -> true
                    is ThreadRef.Unit -> duty != null && duty.accountId == accountId
                    null -> false
                }
        if (canReply) {
            val replyIntent =
                Intent(this, ThreadReplyReceiver::class.java)
                    .putExtra("thread_reply_thread", thread!!.key)
                    .putExtra("thread_reply_account", accountId)
                    .putExtra("thread_reply_notification", notifId)
            // FLAG_MUTABLE lets the system write the RemoteInput reply text into the broadcast
            // intent.
            val pendingReplyFlags = PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            val replyPending =
                PendingIntent.getBroadcast(
                    this,
                    notifId,
                    replyIntent,
                    pendingReplyFlags,
                )
            // The typed reply arrives under thread_reply_text, together with the thread key, the
            // account and the notification id the receiver can use to update this notification.
            builder.addAction(
                NotificationCompat.Action
                    .Builder(
                        R.drawable.ic_reply,
                        "Responder",
                        replyPending,
                    ).addRemoteInput(RemoteInput.Builder("thread_reply_text").build())
                    .setAllowGeneratedReplies(false)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .build(),
            )
        }
        if (publicVersion) {
            // The lock screen shows only the title.
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            val hidden =
                NotificationCompat
                    .Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(route.title)
            builder.setPublicVersion(hidden.build())
        }
        // If the NotificationManager service is unavailable, nothing is posted.
        manager?.notify(notifId, builder.build())
    }
}
