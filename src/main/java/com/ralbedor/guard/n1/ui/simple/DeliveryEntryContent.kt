/*
 * Adapts the DeliveryEntry screen into a plain composable lambda. It wires the screen's callbacks
 * to the shared navigation state handles, so choosing a visit or registering moves the gate page.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.ui.EntryStep
import com.ralbedor.guard.n1.ui.PorteriaActions

/** `DeliveryEntry` render target. */
internal class DeliveryEntryContent(
    private val porter: PorteriaUiState,
    private val busy: Boolean,
    private val actions: PorteriaActions,
    private val pageState: MutableState<GatePage>,
    private val visitForm: MutableIntState,
    private val shortcutState: MutableState<GateShortcut?>,
    private val prefillIdState: MutableState<String?>,
    private val stepState: MutableState<EntryStep>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Choosing a visit increments visitForm, drops any shortcut and prefilled id, and restarts
        // at the IdPhoto step before switching the page to Visit. Registering goes through
        // PorteriaPageCallback, which registers the draft and then returns to Home.
        DeliveryEntry(
            porter = porter,
            onVisit = {
                visitForm.intValue++
                shortcutState.value = null
                prefillIdState.value = null
                stepState.value = EntryStep.IdPhoto
                pageState.value = GatePage.Visit
            },
            onRegister = PorteriaPageCallback(actions, pageState),
            onCreateUnit = actions.createUnit,
            busy = busy,
        )
    }
}
