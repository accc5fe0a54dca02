/*
 * Click handler for microphone access: invoking it sets editingFlag to false, then sets
 * grantedFlag to true if RECORD_AUDIO is already granted, or otherwise launches the permission
 * request, whose answer goes to the launcher's own callback.
 */
package com.ralbedor.guard.n1.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class ThreadPanelAudioPermissionAction(
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val editingFlag: MutableState<Boolean>,
    private val grantedFlag: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingFlag.value = false
        // grantedFlag is left untouched on the request path, so only that callback can change it
        // there.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) {
            grantedFlag.value = true
        } else {
            launcher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
