package com.ralbedor.guard.n1.dictation

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Runs the dictation machine on Android's [SpeechRecognizer]: [dispatch] feeds an event to the
 * machine and [apply] carries out the resulting effects. Everything runs on the main thread.
 */
class SpeechEngine(context: Context) {
    val appContext: Context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val timers = mutableMapOf<Timer, Runnable>()

    /** The recognizer listening for the current segment; results of any other are dropped. */
    var recognizer: SpeechRecognizer? = null

    /** The recognizer asked for language support or for a model download. */
    private var helper: SpeechRecognizer? = null

    var session: Session = Session.Ended

    /** Called when the session ends in a failure, with the text heard up to then. */
    var listener: ((String, DictationState.Failed) -> Unit)? = null

    /** Called with the statement heard so far. */
    var onHeard: ((String) -> Unit)? = null

    /** Called with the text the session delivers. */
    var onDelivered: ((String) -> Unit)? = null

    private var heard = ""

    fun onDeviceAvailable(): Boolean =
        Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(appContext)

    fun dispatch(event: Event) {
        apply(next(session, event))
    }

    fun apply(step: Step) {
        session = step.session
        step.effects.forEach(::run)
    }

    /** Stops the timers and frees the recognizers. */
    fun release() {
        timers.values.forEach(main::removeCallbacks)
        timers.clear()
        recognizer?.destroy()
        recognizer = null
        helper?.destroy()
        helper = null
        heard = ""
    }

    private fun run(effect: Effect) {
        when (effect) {
            is Effect.Listen -> listen(effect.route, effect.segment)
            Effect.StopListening -> recognizer?.stopListening()
            is Effect.Arm -> {
                timers.remove(effect.timer)?.let(main::removeCallbacks)
                val expire = Runnable {
                    timers.remove(effect.timer)
                    dispatch(Event.Expired(effect.timer))
                }
                timers[effect.timer] = expire
                main.postDelayed(expire, effect.ms)
            }
            is Effect.Heard -> {
                heard = effect.text
                onHeard?.invoke(effect.text)
            }
            is Effect.Deliver -> {
                release()
                onDelivered?.invoke(effect.text)
            }
            is Effect.Fail -> {
                val said = heard
                release()
                listener?.invoke(said, DictationState.Failed(effect.failure))
            }
            is Effect.Download ->
                if (Build.VERSION.SDK_INT >= 33) {
                    onDevice().triggerModelDownload(intentFor(effect.language, true))
                }
            Effect.AskSupport ->
                if (Build.VERSION.SDK_INT >= 33) {
                    onDevice().checkRecognitionSupport(
                        intentFor(null, true),
                        appContext.mainExecutor,
                        AskSupportCallback(this, session),
                    )
                }
        }
    }

    private fun onDevice(): SpeechRecognizer =
        helper ?: SpeechRecognizer.createOnDeviceSpeechRecognizer(appContext).also { helper = it }

    private fun listen(route: Route, segment: Int) {
        recognizer?.destroy()
        val created =
            if (route.onDevice && Build.VERSION.SDK_INT >= 31) {
                SpeechRecognizer.createOnDeviceSpeechRecognizer(appContext)
            } else {
                SpeechRecognizer.createSpeechRecognizer(appContext)
            }
        recognizer = created
        created.setRecognitionListener(ListenCallback(this, created, segment))
        created.startListening(intentFor(route.language, route.onDevice))
    }

    private fun intentFor(language: String?, onDevice: Boolean): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, onDevice)
            .apply { if (language != null) putExtra(RecognizerIntent.EXTRA_LANGUAGE, language) }
}
