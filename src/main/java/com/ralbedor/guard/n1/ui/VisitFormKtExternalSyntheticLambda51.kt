/*
 * Builds an admitted visit draft for a resident gate resolution. It drops the held ID photo, then
 * builds a new visit draft from the resident, the current draft, the authorization, the captured
 * form states, the list and the flag, and passes the result to onDraft.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.EntryAuthorization
import com.ralbedor.guard.n1.porter.GateResolution
import com.ralbedor.guard.n1.porter.OnlineIdPhoto
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.PorterOutcome

class VisitFormKtExternalSyntheticLambda51(
    val onDraft: (PorterDraft) -> Unit,
    val photo: MutableState<OnlineIdPhoto>,
    val resident: GateResolution.Resident,
    val draft: PorterDraft,
    val authorization: EntryAuthorization,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: MutableState<*>,
    val state9: MutableState<*>,
    val state10: MutableState<*>,
    val list: List<*>,
    val state11: MutableState<*>,
    val state12: MutableState<*>,
    val flag: Boolean,
) : () -> Unit {

    override fun invoke() {
        // The photo state is replaced before the draft is built, so it is already dropped even if
        // newVisitDraft throws.
        photo.value = photo.value.dropped()
        // The outcome is always PorterOutcome.Admitted. The twelve states, the list and the flag
        // are passed through unread, in the order newVisitDraft takes them.
        val newVisitDraft = newVisitDraft(
            resident, draft, authorization, state1, state2, state3, state4, state5,
            state6, state7, state8, state9, state10, list, state11, state12, flag, PorterOutcome.Admitted,
        )
        onDraft(newVisitDraft)
    }
}
