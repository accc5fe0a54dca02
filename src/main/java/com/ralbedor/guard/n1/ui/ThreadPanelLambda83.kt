/*
 * Runs ThreadPanel again with the arguments captured from an earlier call, using the Composer it
 * is given in place of the original one.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.runtime.AnchoredGroupPath
import com.ralbedor.guard.n1.threads.ThreadUi

internal class ThreadPanelLambda83(
    private val columnScope: ColumnScopeInstance,
    private val ui: ThreadUi,
    private val actions: ThreadActions,
    private val canType: Boolean,
    private val wrapped: String,
    private val composeMode: String,
    private val canPickImage: Boolean,
    private val canPickVoice: Boolean,
    private val screenFlagSecure: Long?,
    private val canOpenEvidenceCamera: () -> Unit,
    private val changed: Int,
    private val defaults: Int,
) : (androidx.compose.runtime.Composer?, Int) -> Unit {
    override fun invoke(composer: androidx.compose.runtime.Composer?, flags: Int) {
        // Sets the lowest bit of the saved changed mask and passes it through
        // AnchoredGroupPath.updateChangedFlags, while defaults goes through unchanged, so the new
        // call keeps the original argument order.
        ThreadPanel(
            columnScope, ui, actions, canType, wrapped, composeMode, canPickImage, canPickVoice, screenFlagSecure,
            canOpenEvidenceCamera, composer, AnchoredGroupPath.updateChangedFlags(changed or 1), defaults,
        )
    }
}
