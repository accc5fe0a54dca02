/*
 * A composable body that shows one of four dialogs chosen by kind, passing the same confirm and
 * dismiss callbacks to each.
 */
package com.ralbedor.guard.n1.face

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

import com.ralbedor.guard.n1.ui.FullScreenIntentAskKt
import com.ralbedor.guard.n1.ui.SosStep

class FaceDialogLambda(private val onConfirm: () -> Unit, private val onDismiss: () -> Unit, private val kind: Int) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer1: ComposerImpl, it: Int) {
        val p0 = AnchoredGroupPath.updateChangedFlags(1)
        // 0 is face consent, 1 the full-screen intent dialog, 2 the permission disclosure; any
        // other value, negatives included, shows the permission settings dialog.
        when (kind) {
            0 -> FaceScreensKt.FaceConsent(onConfirm, onDismiss, composer1, p0)
            1 -> FullScreenIntentAskKt.FullScreenIntentDialog(onConfirm, onDismiss, composer1, p0)
            2 -> SosStep.PermissionDisclosureDialog(onConfirm, onDismiss, composer1, p0)
            else -> SosStep.PermissionSettingsDialog(onConfirm, onDismiss, composer1, p0)
        }
    }
}
