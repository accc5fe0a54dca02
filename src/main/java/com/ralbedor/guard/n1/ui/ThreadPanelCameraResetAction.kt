/*
 * Camera click handler that changes no state before its permission check: with CAMERA granted it
 * empties the editingFlag string and sets grantedFlag to true, otherwise it only launches the
 * permission request.
 */
package com.ralbedor.guard.n1.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class ThreadPanelCameraResetAction(
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val editingFlag: MutableState<String>,
    private val grantedFlag: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            editingFlag.value = ""
            grantedFlag.value = true
        } else {
            // Neither flag changes here, so the text in editingFlag survives until a later call
            // finds the permission granted.
            launcher.launch(Manifest.permission.CAMERA)
        }
    }
}
