/*
 * Click handler that sets state to false and then launches the document launcher with the single
 * MIME type application/pdf, so the launcher's callback receives a Uri or null.
 */
package com.ralbedor.guard.n1.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class ThreadPanelPdfPickAction(
    private val launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = false
        launcher.launch(arrayOf("application/pdf"))
    }
}
