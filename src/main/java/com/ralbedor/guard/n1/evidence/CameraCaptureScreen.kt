package com.ralbedor.guard.n1.evidence

import android.Manifest
import android.content.pm.PackageManager
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.ralbedor.guard.n1.scan.QrBarcodeAnalyzer
import com.ralbedor.guard.n1.scan.TextFrameAnalyzer
import com.ralbedor.guard.n1.ui.GuardSize
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.io.File
import java.util.concurrent.Executors

/**
 * In-app camera (CameraX) for a report photo: the shot is saved through [PhotoStore] and then
 * handed to [onCaptured].
 */
@Composable
fun CameraCaptureScreen(
    onCaptured: (CapturedPhoto) -> Unit,
    onFailure: (String) -> Unit,
    onCancel: () -> Unit,
    confirmFirst: Boolean = false,
    place: String?,
    cancelLabel: String? = "Cancelar",
) {
    // There is no onJpeg here, so every report photo goes through PhotoStore before onCaptured
    // runs.
    CaptureCamera(CaptureProfile.Report, confirmFirst, null, onCaptured,
        onFailure, onCancel, place = place, cancelLabel = cancelLabel)
}

/**
 * Document camera: the raw JPEG goes straight to [onPhoto]; an optional live reader reads QR codes
 * or text from the preview while the photo is framed.
 */
@Composable
fun DocumentCamera(
    profile: CaptureProfile,
    onPhoto: (ByteArray) -> Unit,
    onFailure: (String) -> Unit,
    onCancel: () -> Unit,
    onQrCode: ((String) -> Unit)?,
    onWriteByHand: (() -> Unit)?,
    onText: ((String) -> Unit)?,
) {
    // onJpeg is always set here, so onCaptured is never reached and the photo is never stored.
    CaptureCamera(
        profile = profile,
        confirmFirst = false,
        onJpeg = onPhoto,
        onCaptured = {},
        onFailure = onFailure,
        onCancel = onCancel,
        onQrCode = onQrCode,
        onWriteByHand = onWriteByHand,
        onText = onText,
    )
}

/**
 * The camera shared by both screens; [profile] sets the shutter, the failure text, the stamp and
 * the guide. With [onJpeg] the photo is handed over as is, otherwise it is saved first.
 */
@Composable
private fun CaptureCamera(
    profile: CaptureProfile,
    confirmFirst: Boolean,
    onJpeg: ((ByteArray) -> Unit)?,
    onCaptured: (CapturedPhoto) -> Unit,
    onFailure: (String) -> Unit,
    onCancel: () -> Unit,
    onQrCode: ((String) -> Unit)? = null,
    onWriteByHand: (() -> Unit)? = null,
    place: String? = null,
    cancelLabel: String? = "Cancelar",
    onText: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val density = LocalDensity.current
    val previewView = remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // This single thread runs both the capture callbacks and PhotoStore saves, so they never
    // overlap.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    // Guided captures favour image quality over shutter latency.
    val imageCapture = remember {
        ImageCapture.Builder().apply {
            if (profile.guideAspect != null) {
                setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            }
        }.build()
    }
    // Live analysis paired with its reader: text recognition wins over QR/barcode reading.
    val analysisPair = remember(onQrCode != null, onText != null) {
        // Only the presence of onText and onQrCode keys this block. A different callback instance
        // of the same kind keeps the analyzer built first.
        val reader = when {
            onText != null -> TextFrameAnalyzer(onText).let { analyzer -> LiveReader(analyzer, analyzer::close) }
            onQrCode != null -> QrBarcodeAnalyzer(onQrCode).let { analyzer -> LiveReader(analyzer, analyzer::close) }
            else -> null
        }
        // With no reader, no analysis use case is built or bound.
        reader?.let {
            ImageAnalysis.Builder()
                .setTargetResolution(Size(1280, 720))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build() to it
        }
    }
    // Frame analysis runs on its own thread so that it never queues behind captures or saves.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    val photoStore = remember { PhotoStore(context) }
    val mainExecutor = remember { ContextCompat.getMainExecutor(context) }
    val provider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val camera = remember { mutableStateOf<Camera?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val flashMode = remember { mutableStateOf(FlashChoice.Auto) }
    val torchOn = remember { mutableStateOf(false) }
    val focusTap = remember { mutableStateOf<Offset?>(null) }
    val shooting = remember { mutableStateOf(false) }
    val reviewPhoto = remember { mutableStateOf<ByteArray?>(null) }
    val saving = remember { mutableStateOf(false) }

    // Records the message for the on-screen chrome and reports it to the caller.
    fun fail(message: String) {
        error.value = message
        onFailure(message)
    }

    // Saves off the UI thread, then reports back on the main thread.
    fun save(bytes: ByteArray) {
        saving.value = true
        cameraExecutor.execute {
            val saved = runCatching { photoStore.save(bytes, profile) }
            mainExecutor.execute {
                saving.value = false
                // The caller receives the stored photo, and only after the store reports success.
                if (saved.isSuccess) onCaptured(saved.getOrThrow())
                else fail("No se pudo guardar la foto. ${profile.failureTail}")
            }
        }
    }

    // Bind the camera once the permission is granted.
    LaunchedEffect(Unit) {
        // The permission is checked once, when the screen enters composition. A denial leaves the
        // camera unbound and shows the error.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            fail("La cámara no está autorizada. ${profile.failureTail}")
            return@LaunchedEffect
        }
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            // The listener can fire after this screen has left composition; the effect's scope is
            // then inactive and binding is skipped, so a camera is never bound to a screen that is
            // gone.
            if (!isActive) return@addListener
            try {
                val cameraProvider = providerFuture.get()
                provider.value = cameraProvider
                val previewUseCase = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                val useCases = mutableListOf<UseCase>(previewUseCase, imageCapture)
                analysisPair?.let { (analysis, reader) ->
                    analysis.setAnalyzer(analysisExecutor, reader.analyzer)
                    useCases += analysis
                }
                // Unbinding first clears use cases left from any earlier binding before this set
                // is bound.
                cameraProvider.unbindAll()
                camera.value = cameraProvider.bindToLifecycle(
                    lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, *useCases.toTypedArray(),
                )
            } catch (e: Exception) {
                fail("No se pudo abrir la cámara. ${profile.failureTail}")
            }
        }, mainExecutor)
        // The effect stays active while the screen is shown, so the listener above binds.
        awaitCancellation()
    }

    // Apply the chosen flash mode to the capture use case.
    LaunchedEffect(flashMode.value) { imageCapture.flashMode = flashMode.value.mode }
    // The torch stays off while a photo is under review.
    LaunchedEffect(camera.value, torchOn.value, reviewPhoto.value == null) {
        // The torch is enabled only when requested and no photo is under review.
        camera.value?.cameraControl?.enableTorch(torchOn.value && reviewPhoto.value == null)
    }
    // Hide the focus ring shortly after a tap.
    LaunchedEffect(focusTap.value) {
        if (focusTap.value != null) { delay(900); focusTap.value = null }
    }
    DisposableEffect(Unit) {
        onDispose {
            provider.value?.unbindAll()
            provider.value = null
            // The analyzer is cleared before its reader is closed, so no new frame is handed to a
            // closed reader.
            analysisPair?.let { (analysis, reader) ->
                analysis.clearAnalyzer()
                reader.close()
                analysisExecutor.shutdown()
            }
            // shutdown() does not cancel queued work, so a save already queued still runs to
            // completion.
            cameraExecutor.shutdown()
        }
    }

    // Shooting outranks saving, and Starting lasts until bindToLifecycle has returned a camera.
    val shutterStage = when {
        shooting.value -> ShutterStage.Taking
        saving.value -> ShutterStage.Saving
        camera.value == null -> ShutterStage.Starting
        else -> ShutterStage.Ready
    }
    // No flash control on a camera without a flash unit.
    val flash = if (camera.value?.cameraInfo?.hasFlashUnit() == true) flashMode.value else null
    val state = CameraChrome(
        profile.shutter, shutterStage, cancelLabel ?: "Cancelar", error.value, flash, torchOn.value,
        profile.guideLine, onWriteByHand != null,
    )

    fun shoot() {
        // The scratch JPEG is created in the cache dir. If it cannot be created, the error is
        // reported and shooting is never set.
        val scratch = runCatching {
            File.createTempFile("capture-", ".jpg", context.cacheDir)
        }.onFailure {
            val msg = "No se pudo preparar la foto. ${profile.failureTail}"
            error.value = msg; onFailure(msg)
        }.getOrNull() ?: return
        shooting.value = true
        // Match the photo's rotation to the display at the moment of the tap.
        previewView.display?.let { imageCapture.targetRotation = it.rotation }
        // The stamp records the time of the tap, not the time the file is written.
        val stamp = if (profile.stamped) PhotoStamp(System.currentTimeMillis(), place = place) else null
        imageCapture.takePicture(
            ImageCapture.OutputFileOptions.Builder(scratch).build(),
            cameraExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // A failure while stamping or reading gives null, which is reported as an
                    // unreadable photo. The scratch file is deleted on every path.
                    val bytes = runCatching {
                        stamp?.applyTo(scratch)
                        scratch.readBytes()
                    }.getOrNull()
                    scratch.delete()
                    finish(bytes)
                }

                override fun onError(exception: ImageCaptureException) {
                    scratch.delete()
                    finish(null)
                }

                private fun finish(bytes: ByteArray?) {
                    // Capture callbacks arrive on cameraExecutor, so state changes and caller
                    // callbacks are moved to the main thread.
                    mainExecutor.execute {
                        shooting.value = false
                        if (bytes == null) {
                            error.value = "No se pudo leer la foto. Toma otra."
                            onFailure("No se pudo leer la foto. Toma otra.")
                            return@execute
                        }
                        // Review takes precedence over direct delivery. After review, the confirm
                        // action in the review panel hands the bytes to onJpeg or saves them.
                        if (confirmFirst) {
                            reviewPhoto.value = bytes
                            return@execute
                        }
                        if (onJpeg != null) {
                            onJpeg(bytes)
                            return@execute
                        }
                        save(bytes)
                    }
                }
            },
        )
    }

    val taps = CameraCallbacks(
        onShoot = ::shoot,
        onCancel = onCancel,
        onCycleFlash = {
            val choices = FlashChoice.values()
            flashMode.value = choices[(flashMode.value.ordinal + 1) % choices.size]
        },
        onToggleTorch = { torchOn.value = !torchOn.value },
        onWriteByHand = { onWriteByHand?.invoke() },
    )

    Box(Modifier.fillMaxSize()) {
        CameraLayout(state, taps) {
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // A tap focuses and meters on that spot and shows the ring there.
                        detectTapGestures(onTap = { point ->
                            focusTap.value = point
                            val spot = previewView.meteringPointFactory.createPoint(point.x, point.y)
                            camera.value?.cameraControl?.startFocusAndMetering(
                                FocusMeteringAction.Builder(spot).build(),
                            )
                        })
                    },
            ) {
                AndroidView({ previewView }, Modifier.fillMaxSize())
                focusTap.value?.let { at ->
                    val ring = with(density) { FOCUS_RING.roundToPx() / 2 - 1 }
                    Box(Modifier
                        .size(FOCUS_RING)
                        .offset { IntOffset(at.x.toInt() - ring, at.y.toInt() - ring) }
                        .border(2.dp, Color.White))
                }
            }
        }

        reviewPhoto.value?.let { witnessBytes ->
            PhotoReviewPanel(
                witnessBytes,
                saving.value,
                { reviewPhoto.value = null },
                { if (onJpeg != null) onJpeg(witnessBytes) else save(witnessBytes) },
            )
        }
    }
}

private val FOCUS_RING = GuardSize.touch
