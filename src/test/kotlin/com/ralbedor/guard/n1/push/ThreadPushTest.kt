/*
 * Plays a Central thread push through GuardMessagingService, answers it from the notification's
 * reply action, and checks that the reply reaches the stub server. WorkManager is started before
 * the session. The notification is read from Robolectric's shadow NotificationManager. The reply
 * then travels through the action's PendingIntent, the local thread outbox and finally an
 * OutboxFlushWorker run directly.
 */
package com.ralbedor.guard.n1.push

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.startWorkManager
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.ThreadRepository
import androidx.work.workDataOf
import kotlinx.coroutines.runBlocking
import com.ralbedor.guard.n1.threads.StubSession
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThreadPushTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val s = StubSession(app)

    @Before fun start() {
        startWorkManager()
        s.start()
    }

    @After fun stop() = s.stop()

    /** S: Central's message push shows a notification with a reply action; the typed reply lands in the thread. */
    @Test fun centralMessagePushIsAnsweredFromItsNotification() {
        // The server gets a peer message in Central's thread for the push to point at.
        s.server.peerMessage("guard", "me", "¿Todo en orden?")
        Robolectric.setupService(GuardMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("guard@push").setData(mapOf("type" to "thread_message", "kind" to "guard", "subject" to "me")).build(),
        )
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Action 0 is the reply action, and its remote input carries the typed text.
        val reply = NotificationCompat.getAction(shown, 0)!!
        assertEquals("Responder", reply.title)
        val typed = Intent()
        // The reply text is put under the remote input key thread_reply_text.
        RemoteInput.addResultsToIntent(reply.remoteInputs!!, typed, Bundle().apply { putCharSequence("thread_reply_text", "Sí, sin novedad") })
        reply.actionIntent!!.send(app, 0, typed)

        // The receiver stores the reply in the thread's outbox; WorkManager's flush (its network
        // constraint is never met under Robolectric) runs here as the device runs it.
        val repo = ThreadRepository(s.db.threadDao(), s.db.mediaOutboxDao())
        val until = System.currentTimeMillis() + 30_000
        // Polls for up to 30 seconds, idling the main looper every 100 ms, until the reply shows
        // in the local Central thread; the loop also stops at the deadline.
        while (runBlocking { repo.messages(s.accountId, ThreadRef.Central) }.none { it.body == "Sí, sin novedad" } && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        // apiBase is passed so that the worker sends to this session's server.
        runBlocking { OutboxFlushWorker(app, StubSession.params(workDataOf("apiBase" to s.server.baseUrl))).doWork() }
        // locked reads the server state under its lock while checking for a guard message with the
        // reply text.
        val landed = s.server.locked { st ->
            st.messages.values.any { it["from"]?.jsonPrimitive?.content == "guard" && it["body"]?.jsonPrimitive?.content == "Sí, sin novedad" }
        }
        assertTrue(landed)
    }
}
