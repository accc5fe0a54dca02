/*
 * Launches the system camera permission request only when the granted state is false; the answer
 * comes back through the launcher.
 */
package com.ralbedor.guard.n1.face

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

suspend fun requestCameraIfNotGranted(ask: ManagedActivityResultLauncher<String, Boolean>, granted: MutableState<Boolean>) {
    if (granted.value) return
    ask.launch("android.permission.CAMERA")
}
