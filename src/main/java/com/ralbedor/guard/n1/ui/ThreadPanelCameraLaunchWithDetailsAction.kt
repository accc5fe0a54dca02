/*
 * Sets state to false, then launches the CAMERA permission request unconditionally; the Boolean
 * answer is handled by whatever callback the launcher was created with.
 */
package com.ralbedor.guard.n1.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class ThreadPanelCameraLaunchWithDetailsAction(
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = false
        launcher.launch(Manifest.permission.CAMERA)
    }
}
