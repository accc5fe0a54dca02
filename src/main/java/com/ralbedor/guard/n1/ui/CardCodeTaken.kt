/*
 * Turns one scanned card code into updates of the entry form's shared state. The constructor
 * captures the code, a completion callback and the form's MutableState holders. process() parses
 * the code and, for a cedula barcode, hands those same holders and the derived fill to
 * fillFromCard, so every write lands in state the caller owns. The callback runs last, after any
 * fill has returned.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.porter.CedulaBarcode
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.KnownFields
import com.ralbedor.guard.n1.porter.PhotoFlow
import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.porter.GateCode
import com.ralbedor.guard.n1.porter.VisitKind

/**
 * Handles a scanned card code: a cedula barcode fills the visitor's fields, then the code is reported as taken.
 * An empty code is ignored.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ASSIGNED_BUT_NEVER_ACCESSED")
internal class CardCodeTaken(
    private val cardCode: String,
    private val onCardCodeTaken: () -> Unit,
    private val photo: MutableState<CapturedPhoto?>,
    private val docType: MutableState<DocType>,
    private val docNumber: MutableState<String>,
    private val name: MutableState<String>,
    private val typedFor: MutableState<String?>,
    private val startUnitId: String,
    private val startKind: VisitKind,
    private val plate: MutableState<String>,
    private val unitId: MutableState<String>,
    private val company: MutableState<String>,
    private val authorizedBy: MutableState<String>,
    private val authResident: MutableState<String>,
    private val authMethod: MutableState<String>,
    private val kind: MutableState<VisitKind>,
    private val destArea: MutableState<String>,
    private val note: MutableState<String>,
    private val rejecting: MutableState<Boolean>,
    private val rejectReason: MutableState<String>,
    private val stayKey: MutableState<String>,
    private val autoFields: MutableState<KnownFields>,
    private val scanNotice: MutableState<String?>,
    private val flow: MutableState<PhotoFlow>,
    private val moveOn: MutableState<(EntryStep) -> Unit>,
) {
    /**
     * Suspending, so the caller must run it from a coroutine; the fill and the callback happen one
     * after the other within this single call.
     */
    suspend fun process() {
        // An empty code does nothing at all, not even onCardCodeTaken, so the caller gets no
        // completion signal for it.
        if (cardCode.isNotEmpty()) {
            // A cedula barcode becomes an ID card fill; any other code is taken as a pass.
            val pdf = CedulaBarcode.parse(cardCode)
            // A non-null parse result is converted by EntryGaps.toFill before being wrapped, while
            // a null result keeps the raw cardCode text unchanged inside GateCode.Pass.
            val code: GateCode = if (pdf != null) GateCode.IdCard(EntryGaps.toFill(pdf)) else GateCode.Pass(cardCode)
            // Only the IdCard branch acts. A Pass code falls to else and changes no state here,
            // yet still reaches the callback below.
            when (code) {
                is GateCode.IdCard -> fillFromCard(
                    photo, docType, docNumber, name, typedFor,
                    startUnitId, startKind, plate, unitId, company, authorizedBy, authResident, authMethod, kind, destArea, note,
                    rejecting, rejectReason, stayKey, autoFields, scanNotice, flow, moveOn, code.fill,
                )

                else -> Unit
            }
            // Reached for both IdCard and Pass codes, once any fillFromCard call has finished.
            onCardCodeTaken()
        }
    }
}
