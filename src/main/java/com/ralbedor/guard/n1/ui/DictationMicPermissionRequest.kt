/*
 * Suspend effect body that launches the RECORD_AUDIO request through the launcher only while the
 * controller is in AskingPermission. In any other state it does nothing, and the scope argument is
 * unused.
 */
package com.ralbedor.guard.n1.ui

import android.Manifest

import androidx.activity.compose.ManagedActivityResultLauncher

import com.ralbedor.guard.n1.dictation.DictationController
import com.ralbedor.guard.n1.dictation.DictationState

import kotlinx.coroutines.CoroutineScope

/**
 * Pide RECORD_AUDIO solo cuando el controller está en AskingPermission.
 */
class DictationMicPermissionRequest(
    private val dictation: DictationController,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (dictation.state == DictationState.AskingPermission) {
            permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
