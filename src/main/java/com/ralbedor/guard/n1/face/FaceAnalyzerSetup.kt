package com.ralbedor.guard.n1.face

import android.content.Context
import android.os.SystemClock

import androidx.camera.core.ImageAnalysis
import androidx.compose.runtime.MutableState

import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.imageclassifier.ImageClassifier

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

import kotlin.jvm.internal.Ref

/**
 * Every result is posted through executor, so the callbacks held in state run there and not on the
 * analysis service thread.
 */
class FaceAnalyzerSetup(private val context: Context, private val executor: Executor, private val finderRef: Ref.ObjectRef<MediaPipeFaceFinder?>, private val minifasRef: Ref.ObjectRef<MiniFasNet?>, private val analysis: ImageAnalysis, private val service: ExecutorService, private val gesture: FaceGesture, private val watchdog: FrameWatchdog, private val failedState: MutableState<(com.ralbedor.guard.n1.face.CaptureFailure) -> Unit>, private val guideState: MutableState<(com.ralbedor.guard.n1.face.FaceGuide) -> Unit>, private val proofState: MutableState<(ByteArray?, Float?) -> Unit>) : Runnable {
    override fun run() {
        // If the landmarker fails to load for any reason, setup ends with NoCamera and no analyzer
        // is attached.
        val finder = runCatching {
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
            executor.execute { failedState.value(CaptureFailure.NoCamera) }
            return
        } else {
            // finderRef is set only after a successful load. minifasRef may still end up null.
            finderRef.element = finder
            // Liveness models are optional; capture continues without them.
            val minifas = runCatching {
                MiniFasNet(
                    MiniFasNet.FILES.map { (path, weight) ->
                        val classifier = ImageClassifier.createFromOptions(
                            context,
                            ImageClassifier.ImageClassifierOptions.builder()
                                .setBaseOptions(BaseOptions.builder().setModelAssetPath(path).setDelegate(Delegate.CPU).build())
                                .setRunningMode(RunningMode.IMAGE)
                                .setMaxResults(3)
                                .build()
                        )
                        Pair(classifier, weight)
                    }
                )
            }.getOrNull()
            minifasRef.element = minifas
            // If the liveness models failed, the session gets FaceStep.None instead of null.
            val any = if (minifas != null) minifas else FaceStep.None
            val session = CaptureSession(gesture, SystemClock.elapsedRealtime()) { any }
            val analyzer = FaceAnalyzer()
            analyzer.finder = finder
            analyzer.session = session
            analyzer.watch = watchdog
            analyzer.onGuide = { guide -> executor.execute { guideState.value(guide) } }
            analyzer.onProof = { bytes, score -> executor.execute { proofState.value(bytes, score) } }
            // A timeout is reported as NoCamera, the same as a model load failure.
            analyzer.onTimeout = { executor.execute { failedState.value(CaptureFailure.NoCamera) } }
            // The analyzer is attached last, so the first frame sees every field already set.
            analysis.setAnalyzer(service, analyzer)
        }
    }
}
