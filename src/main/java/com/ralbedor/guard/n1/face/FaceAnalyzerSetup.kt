/*
 * Loads the face landmark model and, optionally, the passive liveness classifiers, then builds a
 * FaceAnalyzer and attaches it to the image analysis use case. The analyzer's guide, proof and
 * timeout callbacks are posted to the given executor before they touch Compose state or the
 * failure and capture handlers. The loaded finder and scorer are stored in the shared
 * AtomicReferences so they can be reached outside this runnable. A landmark load failure stops
 * setup and reports NoCamera, while a classifier failure only turns off passive scoring.
 */
package com.ralbedor.guard.n1.face

import android.content.Context
import android.os.SystemClock

import androidx.camera.core.ImageAnalysis
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.imageclassifier.ImageClassifier

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicReference

class FaceAnalyzerSetup(private val context: Context, private val executor: Executor, private val finder: AtomicReference<AutoCloseable?>, private val scorer: AtomicReference<AutoCloseable?>, private val analysis: ImageAnalysis, private val analysisExecutor: ExecutorService, private val gesture: FaceGesture, private val watchdog: FrameWatchdog, private val failed: State<(CaptureFailure) -> Unit>, private val guide: MutableState<String>, private val captured: State<(FaceProof) -> Unit>) : Runnable {
    override fun run() {
        val finder = runCatching {
            // Video mode with up to two faces, blendshapes and transformation matrices, run on the
            // CPU from a bundled asset; any exception makes finder null.
            val landmarker = FaceLandmarker.createFromOptions(
                context,
                FaceLandmarker.FaceLandmarkerOptions.builder()
                    .setBaseOptions(BaseOptions.builder().setModelAssetPath("face/face_landmarker.task").setDelegate(Delegate.CPU).build())
                    .setRunningMode(RunningMode.VIDEO)
                    .setNumFaces(2)
                    .setOutputFaceBlendshapes(true)
                    .setOutputFacialTransformationMatrixes(true)
                    .build()
            )
            MediaPipeFaceFinder(landmarker)
        }.getOrNull()
        if (finder == null) {
            // Posted to the executor like the other callbacks; no analyzer is attached on this
            // path.
            executor.execute { failed.value(CaptureFailure.NoCamera) }
            return
        } else {
            // finder is set only after a successful load. scorer may still end up null.
            this.finder.set(finder)
            // Liveness models are optional; capture continues without them.
            val created = ArrayList<ImageClassifier>()
            // Each classifier joins created as soon as it is built, so if a later file fails,
            // onFailure closes those already made and models becomes null; for example, a failure
            // on the second file closes the first classifier.
            val models = runCatching {
                MiniFasNet.FILES.mapTo(ArrayList()) { (path, weight) ->
                    val classifier = ImageClassifier.createFromOptions(
                        context,
                        ImageClassifier.ImageClassifierOptions.builder()
                            .setBaseOptions(BaseOptions.builder().setModelAssetPath(path).setDelegate(Delegate.CPU).build())
                            .setRunningMode(RunningMode.IMAGE)
                            .setMaxResults(3)
                            .build()
                    )
                    created.add(classifier)
                    Pair(classifier, weight)
                }
            }.onFailure { created.forEach { classifier -> classifier.close() } }.getOrNull()
            // MiniFasNet receives the list of classifier and weight pairs; a null list leaves
            // minifas null.
            val minifas = models?.let(::MiniFasNet)
            // Closing the scorer closes its classifiers.
            scorer.set(models?.let { AutoCloseable { it.forEach { (classifier, _) -> classifier.close() } } })
            // If the liveness models failed, every frame scores null.
            val passive: (android.graphics.Bitmap, PixelBox) -> Float? =
                if (minifas != null) minifas::score else { _, _ -> null }
            val session = CaptureSession(gesture, SystemClock.elapsedRealtime(), passive)
            val analyzer = FaceAnalyzer()
            analyzer.finder = finder
            analyzer.session = session
            analyzer.watch = watchdog
            analyzer.onGuide = { text -> executor.execute { guide.value = text } }
            analyzer.onProof = { proof -> executor.execute { captured.value(proof) } }
            // The gesture not seen in time is a liveness failure.
            analyzer.onTimeout = { executor.execute { failed.value(CaptureFailure.Timeout) } }
            // Attached last, after every analyzer field is set, so no frame reaches a partly
            // configured analyzer.
            analysis.setAnalyzer(analysisExecutor, analyzer)
        }
    }
}
