/*
 * Shows a camera preview that feeds frames to a QR analyzer and passes decoded payloads to a
 * callback, but only once camera permission is held. Two Compose flags drive the permission
 * screen: authorized, which is re-read on every resume, and blocked, which combines a stored
 * "asked" preference with the system's rationale flag to choose between a request button and a
 * link to the app's settings. Once authorized, a PreviewView is bound through CameraX with a
 * preview use case and an analysis use case that runs on a single-thread executor. The provider,
 * the analyzer and a stopped flag are remembered so that disposal can unbind the camera, close the
 * scanner and shut down the executor, and so that a provider callback arriving late does nothing.
 */
package com.ralbedor.guard.n1.scan

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.SecondaryButton
import com.ralbedor.guard.n1.ui.simple.BigAction
import java.util.concurrent.Executors

/**
 * Static composition local of any type; reading it where no provider supplies a value yields null.
 */
val LocalPassCamera = staticCompositionLocalOf<Any?> { null }

/** Walks the wrapper chain of [this] context up to its hosting [Activity], if any. */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** Camera QR preview that scans and returns the raw QR payload through [onQr].
 *
 *  Without camera permission it shows a request button; once the system will no longer
 *  show the permission dialog it points the user to the app's settings instead. */
@Composable
fun QrScanPreview(
    onQr: (String) -> Unit,
    modifier: Modifier = Modifier,
    denialRationale: String? = "Guardia necesita la cámara para leer el código QR del punto.",
) {
    val context = LocalContext.current
    // Read once when this state is created; after that only the launcher result and the resume
    // effect change it.
    var authorized by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Asked before, still denied and no rationale: the system dialog will not show again.
    var blocked by remember {
        // With no Activity in the wrapper chain, rationale falls back to false here. For example,
        // asked = true, authorized = false and rationale = false give blocked = true on first
        // composition.
        val rationale = context.findActivity()
            ?.let { ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.CAMERA) }
            ?: false
        mutableStateOf(
            context.getSharedPreferences("guard_camera_access", Context.MODE_PRIVATE)
                .getBoolean("asked", false) && !authorized && !rationale
        )
    }
    val requestCamera = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        authorized = granted
        // Here a missing Activity falls back to true, so a denial alone cannot set blocked. A
        // denial with rationale true gives blocked = false, and the request button stays.
        val rationale = context.findActivity()
            ?.let { ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.CAMERA) }
            ?: true
        blocked = !granted && !rationale
    }
    // Only authorized is refreshed here; blocked keeps its last value, which is read only while
    // authorized is false.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Permission may have been granted in Settings.
        authorized = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    }

    // Because of the early return below, the camera section and its remembered state and dispose
    // effect join the composition only after permission is granted.
    if (!authorized) {
        Column(
            modifier = modifier.fillMaxWidth().padding(vertical = GuardSpace.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_photo_camera),
                contentDescription = null,
                modifier = Modifier.size(GuardSize.iconLarge),
                tint = MaterialTheme.colorScheme.primary,
            )
            if (blocked) {
                Text(
                    "Guardia no tiene permiso de cámara. En Ajustes toca «Permisos» › «Cámara» › «Permitir solo mientras la app está en uso».",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Opens the app's details page in system settings. FLAG_ACTIVITY_NEW_TASK lets
                // startActivity run from a context that is not an Activity, and on return the
                // resume effect re-checks the permission.
                SecondaryButton("Abrir ajustes de la cámara", true, {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                })
            } else {
                if (denialRationale != null) {
                    Text(
                        denialRationale,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                BigAction(
                    "Permitir cámara",
                    R.drawable.ic_photo_camera,
                    {
                        // Written before launching, so that a later first composition after a
                        // denial can derive blocked from the preference without a launcher result.
                        context.getSharedPreferences("guard_camera_access", Context.MODE_PRIVATE)
                            .edit().putBoolean("asked", true).apply()
                        requestCamera.launch(Manifest.permission.CAMERA)
                    },
                    Modifier.fillMaxWidth(),
                )
            }
        }
        return
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // A single thread runs analyzer calls one at a time, in frame order.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // The provider and analyzer are kept so that leaving the screen can release the camera.
    val provider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val analyzer = remember { mutableStateOf<QrBarcodeAnalyzer?>(null) }
    // Set on dispose so a late provider callback no longer binds the camera.
    var stopped by remember { mutableStateOf(false) }
    // Keyed on Unit, so the cleanup runs only when this camera branch leaves the composition,
    // either when the screen goes away or when authorized turns false.
    DisposableEffect(Unit) {
        onDispose {
            stopped = true
            // Unbinding first stops frame delivery before the scanner it feeds is closed on the
            // next line.
            provider.value?.let { existing -> existing.unbindAll() }
            analyzer.value?.let { existing -> existing.scanner.close() }
            executor.shutdown()
        }
    }

    AndroidView(
        factory = { viewContext -> PreviewView(viewContext) },
        modifier = modifier.fillMaxWidth().height(220.dp).clipToBounds(),
        update = { previewView ->
            val providerFuture = ProcessCameraProvider.getInstance(context)
            providerFuture.addListener({
                // Checked on the main executor, where onDispose also runs, so a callback that
                // arrives after disposal binds nothing.
                if (stopped) {
                    return@addListener
                }
                val cameraProvider = providerFuture.get()
                provider.value = cameraProvider
                val previewUseCase = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                // A new analyzer is built on each bind, and the state keeps only the most recent
                // one for closing at dispose; the previous one is closed once it is unbound.
                val qrAnalyzer = QrBarcodeAnalyzer(onQr)
                val previousAnalyzer = analyzer.value
                analyzer.value = qrAnalyzer
                // Targets 1280×720. With keep-only-latest, frames that arrive while the analyzer
                // is busy are dropped instead of queued, so the analysis stays on recent frames.
                val analysisUseCase = ImageAnalysis.Builder()
                    .setTargetResolution(Size(1280, 720))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { it.setAnalyzer(executor, qrAnalyzer) }
                // Clears use cases bound earlier through this provider, so the new preview and
                // analysis pair can take the back camera.
                cameraProvider.unbindAll()
                previousAnalyzer?.scanner?.close()
                try {
                    // Tied to lifecycleOwner, so CameraX starts and stops the camera with that
                    // lifecycle. If binding throws, the preview stays blank and no frames reach
                    // onQr.
                    cameraProvider.bindToLifecycle(
                        lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, previewUseCase, analysisUseCase
                    )
                } catch (_: Exception) {
                    // camera unavailable; leave preview blank.
                }
            }, ContextCompat.getMainExecutor(context))
        },
    )
}
