package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.ui.PorteriaActions

/** Visit registration callback — registers the draft, then sets the
 *  page to Home. */
internal class PorteriaPageCallback(
    private val actions: PorteriaActions,
    private val pageState: MutableState<GatePage>,
) : (PorterDraft) -> Unit {
    override fun invoke(p1: PorterDraft) {
        // Same register-then-Home order the full visit form uses, without clearing prefill,
        // companion unit or shortcut.
        actions.register(p1)
        pageState.value = GatePage.Home
    }
}
