/*
 * Confirms a rejection in the visit form. It discards the held ID photo and rebuilds the current
 * draft from the captured form fields with a Rejected outcome. It then publishes that draft
 * through onDraft, closes the reject dialog and clears the note.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.EntryAuthorization
import com.ralbedor.guard.n1.porter.GateResolution
import com.ralbedor.guard.n1.porter.OnlineIdPhoto
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.PorterOutcome

class VisitFormKtLambda83(
    private val onDraft: (PorterDraft) -> Unit,
    private val idPhoto: MutableState<OnlineIdPhoto>,
    private val resident: GateResolution.Resident,
    private val draft: PorterDraft,
    private val authorization: EntryAuthorization,
    private val visitorName: MutableState<*>,
    private val note: MutableState<String>,
    private val rut: MutableState<*>,
    private val phone: MutableState<*>,
    private val plate: MutableState<*>,
    private val unitNumber: MutableState<*>,
    private val tower: MutableState<*>,
    private val company: MutableState<*>,
    private val vehicleModel: MutableState<*>,
    private val reason: MutableState<*>,
    private val extras: List<*>,
    private val arrival: MutableState<*>,
    private val departure: MutableState<*>,
    private val walkIn: Boolean,
    private val rejectDialogOpen: MutableState<Boolean>,
) : () -> Any? {

    override fun invoke(): Any? {
        idPhoto.value = idPhoto.value.dropped()
        val outcome = PorterOutcome.Rejected
        // The draft is built before note is cleared, so the rejected draft keeps the note text
        // present at confirmation. Swapping those steps would save an empty note.
        val rejected = `NewVisitForm$draft`(
            resident, draft, authorization, visitorName, note, rut, phone, plate,
            unitNumber, tower, company, vehicleModel, reason, extras, arrival, departure, walkIn, outcome
        )
        onDraft(rejected)
        // Resetting the dialog flag and the note afterwards leaves no stale text if the dialog is
        // opened again.
        rejectDialogOpen.value = false
        note.value = ""
        return Unit
    }
}
