/*
 * Binds the back camera to a lifecycle owner with a preview, a still capture and, when an analysis
 * pair is given, frame analysis. It then publishes the camera and provider into Compose state.
 * Calling get() on the provider future blocks until it resolves. Any failure along the way ends in
 * the shared fail helper with a Spanish message plus the capture profile's tail.
 */
package com.ralbedor.guard.n1.face

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.impl.utils.futures.ChainingListenableFuture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

import com.ralbedor.guard.n1.evidence.CameraCaptureScreenKt
import com.ralbedor.guard.n1.evidence.CaptureProfile
import com.ralbedor.guard.n1.evidence.LiveReader

import java.util.concurrent.ExecutorService

class CameraBinder(private val future: ChainingListenableFuture<*, ProcessCameraProvider>, private val pair: Pair<ImageAnalysis, LiveReader>?, private val view: PreviewView, private val owner: LifecycleOwner, private val capture: ImageCapture, private val service: ExecutorService, private val profile: CaptureProfile, private val failureCallback: (String) -> Unit, private val cameraState: MutableState<Camera?>, private val providerState: MutableState<ProcessCameraProvider?>, private val failState: MutableState<String?>) : Runnable {
    override fun run() {
        val result = runCatching {
            val provider = future.get()
            // Clears use cases bound earlier before the new set is bound.
            provider.unbindAll()
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(view.surfaceProvider)
            if (pair != null) {
                pair.component1().setAnalyzer(service, pair.component2().analyzer)
            }
            // Retry without the analysis use case if the full set cannot be bound.
            val camera = runCatching {
                // With no pair, listOfNotNull gives an empty array, so only preview and capture
                // are bound.
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture, *listOfNotNull(pair?.first).toTypedArray())
            }.recoverCatching {
                provider.unbindAll()
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
            }.getOrThrow()
            // Both states are set only after a bind succeeds; on failure they keep their old
            // values.
            cameraState.value = camera
            providerState.value = provider
        }
        // The outer result catches failures from get(), from the setup and from the fallback bind
        // alike.
        if (result.exceptionOrNull() != null) {
            val message = "No se pudo iniciar la cámara. " + profile.failureTail
            CameraCaptureScreenKt.`CaptureCamera$fail`(failureCallback, failState, message)
        }
    }
}
