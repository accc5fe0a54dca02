/*
 * Renders NewVisitForm from the route's state handles and PorteriaActions. The handles are read
 * when the form is composed, and the lambdas write back into them. Registering, admitting a pass
 * and picking a prefill id each call the matching action or update the step, then reset the shared
 * prefill, companion unit, shortcut or page state. The shortcut chosen earlier sets the visit
 * kind, which defaults to VisitKind.Visit. It also sets a flag that is true only when a shortcut
 * exists, and the form title.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.AuthorizedVisit
import com.ralbedor.guard.n1.porter.AuthorizedVisits
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.porter.VisitKind
import com.ralbedor.guard.n1.ui.EntryStep
import com.ralbedor.guard.n1.ui.NewVisitForm
import com.ralbedor.guard.n1.ui.PorteriaActions
import com.ralbedor.guard.n1.ui.TasksCard

/** Composable lambda that renders [NewVisitForm] from the route's
 *  nav / shortcut state, read through the [MutableState] handles
 *  passed in. */
internal class NewVisitFormContent(
    private val prefill: AuthorizedVisit?,
    private val actions: PorteriaActions,
    private val porter: PorteriaUiState,
    private val busy: Boolean,
    private val stepState: MutableState<EntryStep>,
    private val cardCodeState: MutableState<String>,
    private val prefillIdState: MutableState<String?>,
    private val companionUnitState: MutableState<String>,
    private val shortcutState: MutableState<GateShortcut?>,
    private val pageState: MutableState<GatePage>,
    private val undoNotice: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The arguments are positional, so their order must match NewVisitForm's parameter list. A
        // prefilled visit goes through AuthorizedVisits.prefill only when one was given; otherwise
        // null is passed.
        NewVisitForm(
            porter,
            busy,
            prefill?.let { AuthorizedVisits.prefill(it) },
            stepState.value,
            { stepState.value = it },
            cardCodeState.value,
            { cardCodeState.value = "" },
            { draft: PorterDraft ->
                actions.register(draft)
                // After registering, clear the prefilled id, companion unit and shortcut so the
                // next form starts empty, then return to Home.
                prefillIdState.value = null
                companionUnitState.value = ""
                shortcutState.value = null
                pageState.value = GatePage.Home
            },
            actions.readIdOnline,
            { prefillIdState.value = null },
            { code: String ->
                actions.admitPass(code)
                // Admitting a pass by code switches to the Qr page once the action has been
                // called.
                pageState.value = GatePage.Qr
            },
            actions.createUnit,
            actions.refresh,
            actions.knownVisitor,
            actions.knownVisitorFromServer,
            { id: String? ->
                prefillIdState.value = id
                // Setting a prefill id also restarts the flow at the IdPhoto step.
                stepState.value = EntryStep.IdPhoto
            },
            { draft: PorterDraft ->
                actions.register(draft)
                // This second register callback clears the same state as the first but leaves the
                // page unchanged.
                prefillIdState.value = null
                companionUnitState.value = ""
                shortcutState.value = null
            },
            companionUnitState.value,
            shortcutState.value?.kind ?: VisitKind.Visit,
            shortcutState.value != null,
            when (shortcutState.value) {
                // SERVICIO gives "Nuevo servicio", FRECUENTE gives "Frecuente", and no shortcut or
                // any other value gives "Nueva visita".
                GateShortcut.SERVICIO -> "Nuevo servicio"
                GateShortcut.FRECUENTE -> "Frecuente"
                else -> "Nueva visita"
            },
            { TasksCard(porter) { pageState.value = GatePage.Home } },
            undoNotice,
        )
    }
}
