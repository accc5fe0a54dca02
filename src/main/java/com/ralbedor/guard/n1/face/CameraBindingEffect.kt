/*
 * Binds the front camera to a preview view and an image-analysis use case for the lifetime of one
 * Compose disposable effect, and tears both down on dispose. Invoking it starts the analyzer setup
 * on a private single-thread executor. It then waits for the camera provider on the main executor
 * and binds there, unless disposal has already happened. Camera errors are reported as NoCamera
 * through the failed callback, whether they come from the observed camera state or are thrown
 * while binding. Dispose removes the observer, unbinds, detaches the analyzer, and closes the
 * finder and scorer on the analysis thread before shutting that thread down.
 */
package com.ralbedor.guard.n1.face

import android.content.Context
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

internal class CameraBindingEffect(
    private val context: Context,
    private val gesture: FaceGesture,
    private val watchdog: FrameWatchdog,
    private val failed: State<(CaptureFailure) -> Unit>,
    private val guide: MutableState<String>,
    private val captured: State<(FaceProof) -> Unit>,
    private val owner: LifecycleOwner,
    private val view: PreviewView,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // One thread means the setup task and the closing task queued on dispose run in submission
        // order and never overlap.
        val analysisExecutor = Executors.newSingleThreadExecutor()
        val mainExecutor = ContextCompat.getMainExecutor(context)
        // Filled in on the analysis executor and released there again on dispose.
        val finder = AtomicReference<AutoCloseable?>()
        val scorer = AtomicReference<AutoCloseable?>()
        // Keeping only the latest frame drops frames while the analyzer is busy, and CameraX
        // rotates each RGBA output image itself rather than leaving rotation to the analyzer.
        val analysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(480, 640))
            .setBackpressureStrategy(
                ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST,
            )
            .setOutputImageFormat(
                ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888,
            )
            .setOutputImageRotationEnabled(true)
            .build()
        analysisExecutor.execute(
            FaceAnalyzerSetup(
                context = context,
                executor = mainExecutor,
                finder = finder,
                scorer = scorer,
                analysis = analysis,
                analysisExecutor = analysisExecutor,
                gesture = gesture,
                watchdog = watchdog,
                failed = failed,
                guide = guide,
                captured = captured,
            ),
        )
        val providerFuture = ProcessCameraProvider.getInstance(context)
        val cameraErrors = Observer<CameraState> { state ->
            if (state.error != null) {
                failed.value(CaptureFailure.NoCamera)
            }
        }
        var bound: Camera? = null
        // Set on dispose so that a provider resolving afterwards does not bind a camera for an
        // effect that is already gone.
        var disposed = false
        providerFuture.addListener(
            {
                if (!disposed) {
                    bound = bindCamera(
                        future = providerFuture,
                        cameraErrors = cameraErrors,
                        analysis = analysis,
                        view = view,
                        owner = owner,
                    )
                }
            },
            mainExecutor,
        )
        return scope.onDispose {
            disposed = true
            bound?.cameraInfo?.cameraState?.removeObserver(cameraErrors)
            // Calling get() on a pending future would block the main thread, and any failure from
            // unbinding is swallowed.
            if (providerFuture.isDone) {
                runCatching { providerFuture.get().unbindAll() }
            }
            analysis.clearAnalyzer()
            // This task is queued before shutdown, so it still runs, and after the setup task, so
            // it closes whatever that task stored.
            analysisExecutor.execute {
                finder.get()?.close()
                scorer.get()?.close()
            }
            analysisExecutor.shutdown()
        }
    }

    private fun bindCamera(
        future: ListenableFuture<ProcessCameraProvider>,
        cameraErrors: Observer<CameraState>,
        analysis: ImageAnalysis,
        view: PreviewView,
        owner: LifecycleOwner,
    ): Camera? = try {
        val provider = future.get()
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(view.surfaceProvider)
        // Clears any use cases left bound to the provider, so only this preview and analysis end
        // up attached.
        provider.unbindAll()
        provider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analysis).also { camera ->
            camera.cameraInfo.cameraState.observe(owner, cameraErrors)
        }
    } catch (e: Exception) {
        // Any failure in getting the provider or binding yields NoCamera and null, which leaves
        // bound null so dispose skips removing the observer.
        failed.value(CaptureFailure.NoCamera)
        null
    }
}
