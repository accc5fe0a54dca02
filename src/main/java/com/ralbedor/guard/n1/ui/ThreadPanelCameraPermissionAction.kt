/*
 * Click handler for camera access: invoking it sets editingFlag to false, then checks CAMERA with
 * ContextCompat and either sets grantedFlag to true at once or launches the permission request,
 * leaving the outcome to the launcher's callback.
 */
package com.ralbedor.guard.n1.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class ThreadPanelCameraPermissionAction(
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val editingFlag: MutableState<Boolean>,
    private val grantedFlag: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingFlag.value = false
        // editingFlag was cleared before this check, so it is false on both paths.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            grantedFlag.value = true
        } else {
            launcher.launch(Manifest.permission.CAMERA)
        }
    }
}
