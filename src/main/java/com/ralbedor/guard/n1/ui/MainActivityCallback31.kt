/*
 * Turns one three-argument call into one of fourteen actions: classId values 0 to 12 each pick a
 * named action, and any other value loads a logbook photo. Branches that need suspending work take
 * the caller's Continuation as the third argument and run a block on it through startOn. Those
 * branches return the block's result or COROUTINE_SUSPENDED. The report, reaction, edit and
 * dispatch branches return Unit right away and hand their work to viewModelScope, model.change or
 * sendDispatch. The report branch reads DutyViewModel._state and then updates it before launching,
 * so the order of those steps matters.
 */
package com.ralbedor.guard.n1.ui

import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.api.DispatchDto
import com.ralbedor.guard.n1.parcel.ParcelVoidOutcome
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.scan.decodeStillPhoto
import com.ralbedor.guard.n1.threads.ThreadRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** Three-argument callback of the main screen; [classId] picks the action it runs on [receiver]. */
class MainActivityCallback31(
    private val receiver: Any,
    private val classId: Int,
) : (Any?, Any?, Any?) -> Any? {
    /**
     * The value of this when is the result of invoke, so a caller of a suspending branch must
     * handle COROUTINE_SUSPENDED as it would from a suspend call.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (classId) {

        // p1 is the audience, p2 the body and p3 the kind. Both paths set a Draft with saving =
        // true before launching, so a second call made while the first is still running sees that
        // flag and returns.
        0 -> kotlin.Unit.also {
            val audience = p1 as String
            val body = p2 as String
            val kind = p3 as String
            val model = receiver as DutyViewModel
            // The title is built from the state as it is before any of the updates below.
            val title = reportTitle(model._state.value, audience, kind)
            if (kind == "libro:observacion") {
                // An observation that is already being saved is not sent again.
                val current = model._state.value.observationReport
                if ((current as? ReportSend.Draft)?.saving == true) return@also
                // The selected row and pending note are cleared before the duty check, so they are
                // cleared even when the report goes no further.
                model.logbookDesk._state.value =
                    model.logbookDesk._state.value.copy(selectedRow = null, pendingNote = null)
                // With no duty, the observation is marked NeedsAttention with NotSaved and nothing
                // is launched.
                if (model.requireDuty("reportar") == null) {
                    model._state.update { it.copy(observationReport = ReportSend.NeedsAttention(null, SendProblem.NotSaved)) }
                } else {
                    // The extra photos come first, then the incident photo.
                    val fromChat = model._state.value.let { it.reportMorePhotos + listOfNotNull(it.incidentPhoto) }
                    // A new random id is made for each submission and passed once to sendReport.
                    val eventId = UUID.randomUUID().toString()
                    model._state.update {
                        it.copy(
                            incidentTitleError = null,
                            incidentPhoto = null,
                            reportMorePhotos = emptyList(),
                            observationReport = ReportSend.Draft(saving = true),
                        )
                    }
                    model.viewModelScope.launch {
                        model.sendReport(title, body, eventId, fromChat)
                    }
                }
            } else {
                // With no duty, the incident path returns without touching state.
                val shift = model.requireDuty("reportar") ?: return@also
                if (title.isBlank()) {
                    model._state.update { it.copy(incidentTitleError = "Escribe un título para el incidente") }
                    return@also
                }
                // Nothing is sent while an earlier report is still saving, queued or sending.
                val send = model._state.value.incidentReport
                if ((send is ReportSend.Draft && send.saving) || send is ReportSend.Queued || send is ReportSend.Sending) return@also
                // Unlike the observation path, the photo and extras are read here but left in
                // state.
                val dest = model.accountId()
                val photo = model._state.value.incidentPhoto
                val more = model._state.value.reportMorePhotos
                model._state.update { it.copy(incidentTitleError = null, incidentReport = ReportSend.Draft(saving = true)) }
                model.viewModelScope.launch {
                    model.reportIncident(shift, title, body, photo, kind, dest, more)
                }
            }
        }

        // The photo bytes are decoded on the IO dispatcher. If the block completes without
        // suspending, its result is returned directly.
        1 -> {
            val bytes = p1 as ByteArray
            val flag = p2 as Boolean
            startOn(p3) { withContext(Dispatchers.IO) { decodeStillPhoto(bytes, flag) } }
        }

        2 -> {
            val household = p1 as String
            val photoId = p2 as String
            val model = receiver as DutyViewModel
            startOn(p3) { withContext(Dispatchers.IO) { model.loadHouseholdPhoto(household, photoId) } }
        }

        3 -> {
            val ref = p1 as ThreadRef
            val id = p2 as String
            val model = receiver as ThreadsViewModel
            startOn(p3) { withContext(Dispatchers.IO) { model.fetchPhoto(ref, id) } }
        }

        4 -> {
            val ref = p1 as ThreadRef
            val id = p2 as String
            val model = receiver as ThreadsViewModel
            startOn(p3) { withContext(Dispatchers.IO) { model.fetchAudio(ref, id) } }
        }

        5 -> {
            val ref = p1 as ThreadRef
            val id = p2 as String
            val model = receiver as ThreadsViewModel
            startOn(p3) { withContext(Dispatchers.IO) { model.fetchDocument(ref, id) } }
        }

        // A null emoji is passed on unchanged. invoke returns Unit before the reaction is sent.
        6 -> kotlin.Unit.also {
            val ref = p1 as ThreadRef
            val messageId = p2 as String
            val emoji = p3 as String?
            val model = receiver as ThreadsViewModel
            model.change { model.sendReaction(ref, messageId, emoji) }
        }

        7 -> kotlin.Unit.also {
            val ref = p1 as ThreadRef
            val messageId = p2 as String
            val text = p3 as String
            val model = receiver as ThreadsViewModel
            model.change { model.sendEdit(ref, messageId, text) }
        }

        8 -> {
            val ref = p1 as ThreadRef
            val query = p2 as String
            val model = receiver as ThreadsViewModel
            startOn(p3) { withContext(Dispatchers.IO) { model.searchThread(ref, query) } }
        }

        // Without a duty, ParcelVoidOutcome.Failed is returned at once, and the continuation in p3
        // is never started.
        9 -> {
            val parcelId = p1 as String
            val code = p2 as String
            val viewModel = receiver as DutyViewModel
            if (viewModel.requireDuty("anular una encomienda") == null) {
                ParcelVoidOutcome.Failed
            } else {
                startOn(p3) { withContext(Dispatchers.IO) { viewModel.voidParcelOnServer(parcelId, code) } }
            }
        }

        10 -> {
            val docType = p1 as DocType
            val docNumber = p2 as String
            val model = receiver as DutyViewModel
            startOn(p3) { withContext(Dispatchers.IO) { model.findKnownVisitor(docType, docNumber) } }
        }

        11 -> {
            val docType = p1 as DocType
            val docNumber = p2 as String
            val model = receiver as DutyViewModel
            startOn(p3) { withContext(Dispatchers.IO) { model.fetchKnownVisitor(docType, docNumber) } }
        }

        // The note is trimmed and then capped at 1000 characters. For example, "  ok  " becomes
        // "ok", and a 1500-character note keeps its first 1000.
        12 -> kotlin.Unit.also {
            val model = receiver as DutyViewModel
            model.sendDispatch((p1 as DispatchDto), "complete", (p2 as String), (p3 as String).trim().take(1000))
        }

        else -> {
            val photoKey = p1 as String
            val thumbnail = p2 as Boolean
            val model = receiver as DutyViewModel
            startOn(p3) { withContext(Dispatchers.IO) { model.loadLogbookPhoto(photoKey, thumbnail) } }
        }
    }

    // Runs a suspending block on the caller's continuation; returns its result or COROUTINE_SUSPENDED.
    @Suppress("UNCHECKED_CAST")
    private fun startOn(continuation: Any?, block: suspend () -> Any?): Any? =
        block.startCoroutineUninterceptedOrReturn(continuation as Continuation<Any?>)
}
