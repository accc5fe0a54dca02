package com.ralbedor.guard.n1.dictation

import android.os.Build
import android.speech.SpeechRecognizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * The dictation micro-flow: checks availability and permission, drives the
 * [engine] and hands the heard text to [onText]. Only one controller listens
 * at a time.
 */
class DictationController(
    val engine: SpeechEngine,
    val hasPermission: () -> Boolean,
    val onText: (String) -> Unit,
) {
    var state: DictationState by mutableStateOf(DictationState.Idle)

    /** Whether any recogniser can run at all on this device. */
    val available: Boolean =
        engine.onDeviceAvailable() || SpeechRecognizer.isRecognitionAvailable(engine.appContext)

    /**
     * While listening, a tap asks the engine to stop (once); otherwise it starts
     * listening after the availability and permission checks.
     */
    fun tap() {
        val current = state
        if (current is DictationState.Listening) {
            stop()
            return
        }
        if (!available) {
            state = DictationState.Failed(DictationFailure.NoRecognizer)
            return
        }
        if (!hasPermission()) {
            state = DictationState.AskingPermission
            return
        }
        listen()
    }

    /** Asks the engine to finish listening and deliver what was said; only while listening. */
    fun stop() {
        val current = state as? DictationState.Listening ?: return
        // A second stop while finishing is ignored, so Stop is dispatched once.
        if (current.finishing) return
        state = current.copy(finishing = true)
        engine.dispatch(Event.Stop)
    }

    fun cancel() {
        // The shared slot is cleared only if this controller holds it, leaving another's session
        // in place.
        if (active === this) active = null
        // The engine is torn down only while listening.
        if (state is DictationState.Listening) {
            engine.recognizer?.cancel()
            engine.session = Session.Ended
            engine.release()
            engine.listener = null
        }
        // Failed and Cut states stay visible after cancel.
        if (state is DictationState.Listening || state == DictationState.AskingPermission) {
            state = DictationState.Idle
        }
    }

    /** Starts a new session, cancelling any other controller that is listening. */
    fun listen() {
        val previous = active
        // Only one controller listens at a time, so an earlier one is cancelled before this one
        // takes the slot.
        if (previous != null && previous !== this) previous.cancel()
        active = this
        state = DictationState.Listening("", false)

        // Any earlier recognizer, session and listener are ended before the new listener is set.
        engine.recognizer?.cancel()
        engine.session = Session.Ended
        engine.release()
        engine.listener = { heard, failure -> keepHeard(heard, failure) }
        engine.onHeard = { heard -> (state as? DictationState.Listening)?.let { state = it.copy(heard = heard) } }
        engine.onDelivered = { text ->
            onText(text)
            state = DictationState.Done
        }

        val onDevice = engine.onDeviceAvailable()
        val recognizerAvailable = SpeechRecognizer.isRecognitionAvailable(engine.appContext)
        val language = Locale.getDefault().toLanguageTag()
        // Probing needs API 33 or later and an on-device recognizer.
        val probeSupport = Build.VERSION.SDK_INT >= 33 && engine.onDeviceAvailable()
        val phone = Phone(onDevice, recognizerAvailable, language, probeSupport)

        // Cap timer of 180 s for the whole session.
        val cap = Effect.Arm(Timer.Cap, 180_000L)
        val step = if (probeSupport) {
            // Probe on-device support first, with a 1.5 s support timer.
            Step(
                Session.Probing(phone),
                listOf(Effect.AskSupport, Effect.Arm(Timer.Support, 1_500L), cap),
            )
        } else {
            val planned = begin(plan(phone, null))
            // The 180 s cap is added only when the plan starts a session; an Ended plan gets no
            // timer.
            if (planned.session != Session.Ended) planned.copy(effects = planned.effects + cap) else planned
        }
        engine.apply(step)
    }

    /** Hands non-blank heard text to [onText]; blank text ends in [failure]. */
    private fun keepHeard(heard: String, failure: DictationState.Failed) {
        if (heard.isBlank()) {
            state = failure
            return
        }
        onText(heard.trim())
        state = DictationState.Cut
    }

    companion object {
        /** The controller that is currently listening, if any. */
        var active: DictationController? = null
    }
}
