/*
 * Holds the arguments of one QrPage call and replays that call against the composer it is given:
 * the column scope, UI state, actions, content lambda, and code and close callbacks.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl

import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.ui.PorteriaActions

class QrPageContent(
    private val scope: androidx.compose.foundation.layout.ColumnScopeInstance,
    private val state: PorteriaUiState,
    private val actions: PorteriaActions,
    private val content: ComposableLambdaImpl,
    private val onCode: (String) -> Unit,
    private val onClose: () -> Unit,
    private val changed: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        // this.changed selects the stored bits over the parameter of the same name; bit 0 is set
        // on them before updateChangedFlags.
        val flags = AnchoredGroupPath.updateChangedFlags(this.changed or 0b1)
        QrPage(scope, state, actions, content, onCode, onClose, composer, flags)
    }
}
