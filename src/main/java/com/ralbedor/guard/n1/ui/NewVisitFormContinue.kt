package com.ralbedor.guard.n1.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The "Continuar" button of the camera notice: closes the notice and asks for the camera.
 * The click handler is remembered per notice state and launcher.
 */
@Composable
private fun continueButton(
    askCamera: MutableState<Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Keyed on both, so a new notice state or launcher rebuilds the handler.
    val onClick = remember(askCamera, cameraPermission) {
        {
            // The notice is closed before the system camera permission request starts.
            askCamera.value = false
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }
    PrimaryButton(
        "Continuar",
        true,
        onClick = onClick,
    )
}

/** Same button, with the click handler remembered per launcher and notice state. */
@Composable
private fun continueButtonKeyedByLauncher(
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    askCamera: MutableState<Boolean>,
) {
    // A new askCamera state or launcher rebuilds this handler, so it always writes the
    // current state.
    val onClick = remember(cameraPermission, askCamera) {
        {
            askCamera.value = false
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }
    PrimaryButton(
        "Continuar",
        true,
        onClick = onClick,
    )
}
