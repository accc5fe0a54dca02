/*
 * Tests DictationController on Robolectric's ShadowSpeechRecognizer and the pure transition
 * function next. A tap starts dictation. The recognition-support answer or its error picks the
 * route. Partial results show as Listening, final results build the text, and a second tap stops
 * and hands the text to the callback. next maps a session and an event to a new session plus
 * effects, which lets route retries and the final failure be checked without a recognizer.
 */
package com.ralbedor.guard.n1.dictation

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionSupport
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class DictationControllerTest {
    /**
     * Fetches the newest recognizer each time, since a retried segment may run on a new one.
     */
    private fun latest(): ShadowSpeechRecognizer =
        Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * Builds a results bundle the way the recognizer delivers it, holding a single candidate.
     */
    private fun results(text: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    /**
     * Runs the tasks queued on the main looper, which is needed after support answers and errors
     * before listening moves on.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun spokenSegmentsBecomeTheFieldTextOnStop() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        val heard = mutableListOf<String>()
        val controller = DictationController(
            SpeechEngine(ApplicationProvider.getApplicationContext<Context>()),
            { true },
            { heard += it },
        )

        controller.tap()
        // The support answer lists es-CL as installed, which leads to the es-CL EXTRA_LANGUAGE
        // checked below.
        latest().triggerSupportResult(
            RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("es-CL")).build(),
        )
        idle()
        assertEquals("es-CL", latest().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        latest().triggerOnPartialResults(results("hola"))
        // A partial result shows as Listening with its text and a false flag.
        assertEquals(DictationState.Listening("hola", false), controller.state)
        // The final result of the segment replaces the partial "hola".
        latest().triggerOnResults(results("hola mundo"))
        controller.tap()
        // After the stopping tap an empty final result arrives. It must not add text or deliver a
        // second time.
        latest().triggerOnResults(results(""))
        idle()

        assertEquals(listOf("hola mundo"), heard)
        assertEquals(DictationState.Done, controller.state)
    }

    @Test
    fun failedRoutesRetryOnceThenMoveOnAndEndWithTheReason() {
        // Two routes in the same language, the first with true and the second with false.
        val routes = listOf(Route("es-CL", true), Route("es-CL", false))
        // Index 0 names the current route and 1 is the segment number that events must carry to
        // count.
        val trying = Session.Trying(routes, 0, 1, false, emptyList(), true)
        val busy = next(trying, Event.Failed(1, RecognizerError.Busy))
        // The first Busy failure of segment 1 retries the same route as segment 2.
        assertEquals(listOf(Effect.Listen(routes[0], 2)), busy.effects)
        // A second failure on that route moves on to routes[1] as segment 3.
        val moved = next(busy.session, Event.Failed(2, RecognizerError.Busy))
        assertEquals(listOf(Effect.Listen(routes[1], 3)), moved.effects)
        // Late events of a replaced segment change nothing.
        assertEquals(moved.session, next(moved.session, Event.Failed(2, RecognizerError.Network)).session)
        // The Other failure of segment 3 must have made segment 4 current for the next event to
        // count. Its LanguageUnavailable, with no route left, ends dictation with the Downloading
        // failure.
        val spanishMissing = next(next(moved.session, Event.Failed(3, RecognizerError.Other)).session,
            Event.Failed(4, RecognizerError.LanguageUnavailable))
        assertEquals(listOf(Effect.Fail(DictationFailure.Downloading)), spanishMissing.effects)
    }

    @Test
    fun aFailureAfterSpeechKeepsWhatWasHeardAsCut() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        val kept = mutableListOf<String>()
        val controller = DictationController(
            SpeechEngine(ApplicationProvider.getApplicationContext<Context>()),
            { true },
            { kept += it },
        )
        controller.tap()
        // The support query fails, yet listening still starts and the results below arrive.
        latest().triggerSupportError(SpeechRecognizer.ERROR_SERVER)
        idle()
        latest().triggerOnResults(results("portón abierto"))
        // A network error after text was heard ends in Cut and still hands over that text.
        latest().triggerOnError(SpeechRecognizer.ERROR_NETWORK)

        assertEquals(listOf("portón abierto"), kept)
        assertEquals(DictationState.Cut, controller.state)
    }

    @Test
    fun aRetriedSegmentKeepsTheWordsHeardBeforeIt() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        val controller = DictationController(
            SpeechEngine(ApplicationProvider.getApplicationContext<Context>()),
            { true },
            {},
        )
        controller.tap()
        latest().triggerSupportResult(
            RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("es-CL")).build(),
        )
        idle()
        latest().triggerOnPartialResults(results("portón"))
        // A busy error retries the segment, and the idle call lets the retry start.
        latest().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
        idle()
        latest().triggerOnPartialResults(results("abierto"))

        // The new segment's words are appended to the earlier ones with a space.
        assertEquals(DictationState.Listening("portón abierto", false), controller.state)
    }
}
