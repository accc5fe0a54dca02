/*
 * Click handler that sets state to false and then always asks for CAMERA through the launcher,
 * without first checking whether the permission is already held.
 */
package com.ralbedor.guard.n1.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class ThreadPanelCameraLaunchAction(
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = false
        launcher.launch(Manifest.permission.CAMERA)
    }
}
