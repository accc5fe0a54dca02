package com.ralbedor.guard.n1.dictation

import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback

internal class AskSupportCallback(
    private val engine: SpeechRecognizerEngine,
    private val asked: Session,
) : RecognitionSupportCallback {
    override fun onSupportResult(support: RecognitionSupport) {
        // Identity check: a reply to an older session is dropped, even if an equal session
        // replaced it.
        if (engine.configuration !== asked) return
        engine.dispatch(
            Event.Supported(
                Support(
                    installed = support.getInstalledOnDeviceLanguages().mapTo(mutableSetOf(), ::languageTag),
                    pending = support.getPendingOnDeviceLanguages().mapTo(mutableSetOf(), ::languageTag),
                    supported = support.getSupportedOnDeviceLanguages().mapTo(mutableSetOf(), ::languageTag),
                ),
            ),
        )
    }

    override fun onError(error: Int) {
        // A failed query still yields an answer, as null support, rather than none.
        if (engine.configuration !== asked) return
        engine.dispatch(Event.Supported(null))
    }
}
