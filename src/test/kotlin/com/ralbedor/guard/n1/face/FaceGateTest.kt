/*
 * Tests faceGate, a pure step from state and event to a FaceGateStep of new state and effects. The
 * run helper folds events through it, keeping only the last event's effects. The first test
 * follows enrolment from consent through capture, send, a mismatch retry and the override offer
 * once no attempts are left. The second covers waived, pending, off and outdated policies and how
 * failure reasons are joined. The last test reads policies cached as strings and reads back sealed
 * face attachments, including the removal of stale ones.
 */
package com.ralbedor.guard.n1.face

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.api.FaceEnrollWire
import com.ralbedor.guard.n1.api.FaceLivenessWire
import com.ralbedor.guard.n1.api.FaceProofWire
import stubkeystore.FakeAndroidKeyStore
import com.ralbedor.guard.n1.ui.EnterDutyPrepare
import com.ralbedor.guard.n1.ui.EnterDutyRecord
import com.ralbedor.guard.n1.ui.EnterDutyReply
import java.time.Instant
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaceGateTest {
    /**
     * A record passed by position, with three nulls for its optional fields.
     */
    private val record = EnterDutyRecord("g-1", "ev-1", "site-1", "shift-now", -33.4372, -70.6506, null, null, null)
    /**
     * A minimal proof: one image byte, one point, a blink with score 0.9 and count 3, captured at
     * the epoch.
     */
    private val proof = FaceProof(byteArrayOf(1), arrayListOf(Point(1f, 2f)), FaceGesture.Blink, 0.9f, 3, Instant.EPOCH)

    /**
     * Effects of earlier events are dropped, so asserts on effects see only those of the last
     * event.
     */
    private fun run(state: FaceGateState, vararg events: FaceEvent): FaceGateStep<FaceEffect> =
        events.fold(FaceGateStep<FaceEffect>(state, emptyList())) { step, event -> faceGate(step.state, event) }

    @Test
    fun enrolmentAsksConsentThenTheCameraAndSendsTheProofWithTheConsent() {
        // Not waived and no face on file, so tapping starts enrolment.
        val policy = FacePolicy.On(false, FaceStatus.None)
        val tapped = faceGate(FaceGateState.Armed(policy), FaceEvent.Tapped(false))
        assertEquals(FaceOverlay.Consent, tapped.state.overlay())
        val consented = Instant.parse("2026-12-16T08:00:00Z")
        // Consent opens the camera at attempt 1, and its time is kept for the send below.
        val ready = run(tapped.state, FaceEvent.Consented(consented))
        assertEquals(FaceOverlay.Camera(1, null), ready.state.overlay())

        // The capture plus a Ready fix send one payload whose enroll carries the consent time, and
        // the overlay closes.
        val sent = run(ready.state, FaceEvent.Captured(proof), FaceEvent.Fixed(EnterDutyPrepare.Ready(record)))
        val send = sent.effects.single() as FaceEffect.Send
        assertEquals(record, send.record)
        assertEquals(FaceEnroll(consented), send.payload.enroll)
        assertNull(sent.state.overlay())

        // A mismatch with attempts left opens the camera again with the reason.
        val refused = faceGate(sent.state, FaceEvent.Replied(EnterDutyReply.FaceRefused(FaceRefusal.Mismatch(2)), record))
        // Mismatch(2) reopens the camera as attempt 2 with the mismatch text as the reason.
        assertEquals(FaceOverlay.Camera(2, "Rostro no coincide."), refused.state.overlay())
        val retried = faceGate(refused.state, FaceEvent.Captured(proof))
        assertTrue(retried.effects.single() is FaceEffect.Send)
        // None left: the record is offered for an override with the proof sent.
        val exhausted = faceGate(retried.state, FaceEvent.Replied(EnterDutyReply.FaceRefused(FaceRefusal.Mismatch(0)), record))
        assertEquals(FaceGateState.Armed(policy), exhausted.state)
        assertEquals("Rostro no coincide.", (exhausted.effects.single() as FaceEffect.Offer).why)
    }

    @Test
    fun waivedOffOrPendingPoliciesSkipTheFaceAndFailuresAreOffered() {
        val active = FacePolicy.On(true, FaceStatus.Active)
        // With this active policy, Tapped(true) leaves the gate Armed.
        assertEquals(FaceGateState.Armed(active), faceGate(FaceGateState.Armed(active), FaceEvent.Tapped(true)).state)
        // A pending face or policy Off needs no face step for clock-in.
        assertEquals(FaceStep.None, FaceStep.forClockIn(FacePolicy.On(false, FaceStatus.Pending), false))
        assertEquals(FaceStep.None, FaceStep.forClockIn(FacePolicy.Off, false))

        // A permission failure during capture, followed by a fix that needs an override.
        val failed = run(
            FaceGateState.Armed(active),
            FaceEvent.Tapped(false),
            FaceEvent.CaptureFailed(CaptureFailure.Permission),
            FaceEvent.Fixed(EnterDutyPrepare.NeedsOverride("Fuera del horario.", record)),
        )
        val offer = failed.effects.single() as FaceEffect.Offer
        // The capture reason and the override reason are joined with a space.
        assertEquals("Cámara sin permiso. Fuera del horario.", offer.why)
        assertEquals(FacePayload.Unavailable(CaptureFailure.Permission), offer.payload)

        // An outdated policy cannot capture here: the clock-in is offered with no face.
        val outdated = run(FaceGateState.Armed(FacePolicy.Outdated), FaceEvent.Tapped(false), FaceEvent.Fixed(EnterDutyPrepare.Ready(record)))
        assertEquals(FaceEffect.Offer("Actualiza Guardia.", record, FacePayload.None), outdated.effects.single())
    }

    @Test
    fun cachedPolicyAndStoredAttachmentsReadBack() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val cache = FacePolicyCache(context.getSharedPreferences("face-policy", Context.MODE_PRIVATE))
        // commit writes synchronously. A "1" reads back as waived, and the unknown status Gone
        // reads back as Off.
        cache.prefs.edit().putString("t1", "on:1:Active").putString("t2", "outdated").putString("t3", "on:1:Gone").commit()
        assertEquals(FacePolicy.On(true, FaceStatus.Active), cache.read("t1"))
        assertEquals(FacePolicy.Outdated, cache.read("t2"))
        assertEquals(FacePolicy.Off, cache.read("t3"))

        FakeAndroidKeyStore.install()
        val store = FaceAttachmentStore.create(context)
        // keep writes an attachment straight through the sealed writer, so the capture time can be
        // set to any instant.
        fun keep(capturedAt: Instant) {
            val wire = FaceProofWire("aGk=", arrayListOf(listOf(1.0, 2.0)), FaceLivenessWire("blink", 0.9, 3), capturedAt.toString())
            val attachment = FaceAttachment(wire, FaceEnrollWire("2026-12-16T08:00:00Z"))
            store.dir.mkdirs()
            store.sealed.write(store.fileFor("g-1", "ev-1"), Json.encodeToString(FaceAttachment.serializer(), attachment).encodeToByteArray())
        }
        keep(Instant.now())
        // A fresh attachment reads back with its image string.
        assertEquals("aGk=", store.read("g-1", "ev-1")?.face?.image)
        // isFor matches on the guard id alone, whatever the event id.
        assertTrue(store.isFor(store.fileFor("g-1", "ev-9"), "g-1"))
        // A capture 13 hours old makes read return null and remove the file.
        keep(Instant.now().minusSeconds(13 * 3600))
        assertNull(store.read("g-1", "ev-1"))
        assertFalse(store.fileFor("g-1", "ev-1").exists())
    }
}
