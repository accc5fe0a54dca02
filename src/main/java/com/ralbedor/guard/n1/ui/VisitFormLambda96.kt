/*
 * Selects among four composables that share a flag-and-action signature: classIds 0, 1 and 2 each
 * name one, and every other value lands on CameraIcon.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/**
 * Restart lambda for a flag-and-action composable picked by [classId].
 * The passed-in changed flags go unused; each branch restarts with fixed flags.
 */
class VisitFormLambda96(
    val flag: Boolean,
    val action: () -> Unit,
    changed: Int,
    val classId: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composerImpl = composer as ComposerImpl;
        when (classId) {
            0 -> {
                // Branches 0 to 2 pass a flags value of 1, with only bit 0 set.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1);
                        RutKKey(flag, action, composerImpl, updateChangedFlags);
                return Unit
            }

            1 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1);
                        RemovePhotoButton(flag, action, composerImpl, updateChangedFlags);
                return Unit
            }

            2 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1);
                        ReadPlateButton(flag, action, composerImpl, updateChangedFlags);
                return Unit
            }

            else -> {
                // 1 or 6 evaluates to 7, so CameraIcon receives bits 0, 1 and 2 set, where the
                // other branches pass 1.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1 or 6);
                        CameraIcon(flag, action, composerImpl, updateChangedFlags);
                return Unit
            }
        }
    }
}
