/*
 * Applies an ID-card scan result to the visit form, but only if the form is still waiting for the
 * scan this handler was created for. On a match it clears the wait and copies the scanned fields
 * into the form states through takeIdReading. It then posts the scan's notice and moves the photo
 * flow to the ID-card review step, keeping the previous lastTicket. When a document number was
 * read, readRutMovesOn then runs against the date-of-birth, RUT and rutMoves states.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.porter.IdScanFill
import com.ralbedor.guard.n1.porter.OnlineIdPhoto
import com.ralbedor.guard.n1.porter.PhotoFlow
import com.ralbedor.guard.n1.porter.PhotoStep
import com.ralbedor.guard.n1.porter.PhotoTarget
import com.ralbedor.guard.n1.porter.VisitKind

private class VisitFormIdScanResult(
    private val expectedId: Int,
    private val onlineIdPhoto: MutableState<OnlineIdPhoto>,
    private val rutState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val dobState: MutableState<String>,
    private val addressState: MutableState<String>,
    private val docNumber: String,
    private val kind: VisitKind,
    private val visitorState: MutableState<String>,
    private val vehicleState: MutableState<String>,
    private val companyState: MutableState<String>,
    private val unitState: MutableState<String>,
    private val residentState: MutableState<String>,
    private val hostState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val destinationState: MutableState<VisitDestination>,
    private val reasonState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val householdState: MutableState<HouseholdUnit?>,
    private val rutErrorState: MutableState<String?>,
    private val nameErrorState: MutableState<String?>,
    private val noticeState: MutableState<String?>,
    private val photoFlowState: MutableState<PhotoFlow>,
    private val rutMovesState: MutableState<Boolean>,
) : (IdScanFill) -> Unit {
    override fun invoke(fill: IdScanFill) {
        // When waitingFor differs from expectedId, the whole result is dropped and no form state
        // changes.
        if (onlineIdPhoto.value.waitingFor == expectedId) {
            onlineIdPhoto.value = onlineIdPhoto.value.dropped()
            takeIdReading(rutState, nameState, dobState, addressState, docNumber, kind, visitorState, vehicleState, companyState, unitState, residentState, hostState, phoneState, destinationState, reasonState, noteState, householdState, rutErrorState, nameErrorState, fill)
            noticeState.value = fill.notice
            // The review step is marked filled when either the document number or the name was
            // read. A fill that carries only a notice still reaches review, with filled set to
            // false.
            val filled = fill.docNumber != null || fill.name != null
            photoFlowState.value = PhotoFlow(PhotoStep.Review(PhotoTarget.IdCard, filled), photoFlowState.value.lastTicket)
            if (fill.docNumber != null) readRutMovesOn(dobState, rutState, rutMovesState)
        }
    }
}
