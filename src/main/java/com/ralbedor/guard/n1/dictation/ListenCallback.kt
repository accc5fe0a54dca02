/*
 * Forwards one SpeechRecognizer's partial results, final results and errors to the engine as
 * events tagged with this listener's segment. Callbacks from a recognizer the engine no longer
 * holds are discarded, so a replaced recognizer cannot push late results into the state machine.
 * The remaining listener hooks do nothing.
 */
package com.ralbedor.guard.n1.dictation

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

internal class ListenCallback(
    private val engine: SpeechEngine,
    private val created: SpeechRecognizer,
    private val segment: Int,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onEvent(eventType: Int, params: Bundle?) {}

    override fun onPartialResults(results: Bundle?) {
        // Takes the top-ranked hypothesis; a missing bundle, list or entry becomes an empty
        // string, so Partial always carries non-null text.
        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
        // Only the recognizer still in use may report.
        if (engine.recognizer !== created) return
        engine.dispatch(Event.Partial(segment, text))
    }

    override fun onResults(results: Bundle?) {
        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
        if (engine.recognizer !== created) return
        engine.dispatch(Event.Final(segment, text))
    }

    override fun onError(error: Int) {
        // Folds platform error codes into RecognizerError: no-match and speech timeout both count
        // as Silence, both network codes count as Network, and any unlisted code becomes Other.
        val mapped =
            when (error) {
                SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> RecognizerError.LanguageNotSupported
                SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> RecognizerError.LanguageUnavailable
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> RecognizerError.Silence
                SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> RecognizerError.Network
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> RecognizerError.Busy
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> RecognizerError.InsufficientPermissions
                else -> RecognizerError.Other
            }
        if (engine.recognizer !== created) return
        engine.dispatch(Event.Failed(segment, mapped))
    }
}
