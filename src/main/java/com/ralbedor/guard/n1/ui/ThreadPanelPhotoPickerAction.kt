/*
 * Click handler that sets state to false and then opens the Android photo picker through the
 * supplied launcher.
 */
package com.ralbedor.guard.n1.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState

internal class ThreadPanelPhotoPickerAction(
    private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = false
        // ImageOnly limits the request to still images, so videos cannot be chosen; the launcher's
        // callback receives the picked Uri, or null when the user backs out without choosing.
        launcher.launch(
            PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageOnly,
            ),
        )
    }
}
