/*
 * Turns the recognizer's answer to an on-device language support query into an Event.Supported for
 * the engine. Each language list becomes an ordered set of tags, and an error becomes a null
 * support.
 */
package com.ralbedor.guard.n1.dictation

import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback

internal class AskSupportCallback(
    private val engine: SpeechEngine,
    private val asked: Session,
) : RecognitionSupportCallback {
    override fun onSupportResult(support: RecognitionSupport) {
        // Reference check: an answer that arrives after the engine has moved to another session is
        // dropped.
        if (engine.session !== asked) return
        engine.dispatch(
            Event.Supported(
                Support(
                    support.installedOnDeviceLanguages.mapTo(LinkedHashSet<Any?>(), ::languageTag),
                    support.pendingOnDeviceLanguages.mapTo(LinkedHashSet<Any?>(), ::languageTag),
                    support.supportedOnDeviceLanguages.mapTo(LinkedHashSet<Any?>(), ::languageTag),
                ),
            ),
        )
    }

    override fun onError(error: Int) {
        if (engine.session !== asked) return
        engine.dispatch(Event.Supported(null))
    }
}
