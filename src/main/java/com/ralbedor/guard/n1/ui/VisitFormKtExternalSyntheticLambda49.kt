/*
 * Runs one of eleven UI handlers chosen by variant: gate visit drafts (0, 2, 3), an assistant ask
 * (1), thread reply and forward (4, 5), site-unit entry (6, 7), a porteria route reset (8),
 * dictation text (9) and, for any other value, the SOS hold button. The five constructors differ
 * only in how their arguments map onto the first to fifth slots, and two of them fix variant at 8
 * or 2. Each slot is cast to the type its branch expects only when invoke runs, and invoke always
 * returns Unit.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.ralbedor.guard.n1.assistant.AssistantViewModel
import com.ralbedor.guard.n1.assistant.QuickButton
import com.ralbedor.guard.n1.assistant.TurnOutcome
import com.ralbedor.guard.n1.dictation.DictationController
import com.ralbedor.guard.n1.dictation.DictationState
import com.ralbedor.guard.n1.porter.AuthorizedVisits
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.DoorCheckin
import com.ralbedor.guard.n1.porter.DoorCheckins
import com.ralbedor.guard.n1.porter.GateResolution
import com.ralbedor.guard.n1.porter.OnlineIdPhoto
import com.ralbedor.guard.n1.porter.PersonType
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.threads.Draft
import com.ralbedor.guard.n1.threads.MessageUi
import com.ralbedor.guard.n1.threads.QuickReply
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.ThreadUi
import com.ralbedor.guard.n1.ui.simple.GatePage
import com.ralbedor.guard.n1.ui.simple.GateShortcut
import com.ralbedor.guard.n1.ui.simple.SosHoldButtonHold
import com.ralbedor.guard.n1.ui.simple.bumpPorteriaRoute
import com.ralbedor.guard.n1.ui.simple.pick
import com.ralbedor.guard.n1.ui.simple.typeDigit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Several unrelated handlers share this class; the variant selects which one runs
// and what the captured values mean.
@Suppress("UNCHECKED_CAST")
class VisitFormKtExternalSyntheticLambda49 : () -> Any? {
    /**
     * Selects the branch in invoke. Values 0 to 9 each have their own branch, and every other
     * value runs the haptic SOS hold branch.
     */
    val variant: Int
    /**
     * The five slots are untyped. A slot that holds the wrong type for the chosen variant fails
     * with ClassCastException when invoke runs, not at construction.
     */
    val first: Any?
    val second: Any?
    val fifth: Any?
    val third: Any?
    val fourth: Any?

    constructor(variant: Int, third: MutableState<*>, fourth: MutableState<*>, first: Any?, second: Any?, fifth: Any?) {
        this.variant = variant
        this.first = first
        this.second = second
        this.fifth = fifth
        this.third = third
        this.fourth = fourth
    }

    /**
     * Always builds variant 8, in the order branch 8 reads the slots: round goes to first, and the
     * shortcut, fourth, step and page states go to third, fourth, fifth and second.
     */
    constructor(
        round: MutableIntState,
        third: MutableState<*>,
        fourth: MutableState<*>,
        fifth: MutableState<*>,
        second: MutableState<*>,
    ) {
        this.variant = 8
        this.first = round
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
        this.second = second
    }

    /**
     * Fills the same slots as the general constructor below, but third is typed as MutableState
     * and the variant comes last.
     */
    constructor(first: Any?, second: Any?, fourth: Any?, fifth: Any?, third: MutableState<*>, variant: Int) {
        this.variant = variant
        this.first = first
        this.second = second
        this.fourth = fourth
        this.fifth = fifth
        this.third = third
    }

    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?, variant: Int) {
        this.variant = variant
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
    }

    /**
     * Always builds variant 2: onDraft goes to second, and the doc type, doc number, name and unit
     * states go to third, fourth, fifth and first.
     */
    constructor(
        onDraft: (PorterDraft) -> Unit,
        third: MutableState<*>,
        fourth: MutableState<*>,
        fifth: MutableState<*>,
        first: MutableState<*>,
    ) {
        this.variant = 2
        this.second = onDraft
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
        this.first = first
    }

    override fun invoke(): Any? {
        when (variant) {
            0 -> {
                // The photo is dropped before the draft is built and sent.
                val photo = third as MutableState<OnlineIdPhoto>
                photo.value = photo.value.dropped()
                val visit = (first as GateResolution.Expected).visit
                // A blank unit id becomes null, so the draft carries no unit rather than an empty
                // one; the same value fills both unitId and hostUnit.
                val unitId = visit.unitId.ifBlank { null }
                val prefilled = AuthorizedVisits.prefill(visit)
                // When fromWire yields null the type falls back to DocType.Rut, and zone is always
                // cleared in the copy below.
                val docType = DocType.fromWire((fourth as MutableState<String>).value) ?: DocType.Rut
                val docNumber = (fifth as MutableState<String>).value
                val draft = prefilled.copy(
                    docType = docType,
                    docNumber = docNumber,
                    unitId = unitId,
                    hostUnit = unitId,
                    zone = null,
                )
                (second as (PorterDraft) -> Unit)(draft)
            }
            1 -> {
                val admitted = (fourth as TurnOutcome.Failed).admitted
                val model = first as AssistantViewModel
                // If the failed turn was admitted, a fresh id is made; otherwise the ask goes out
                // under the captured id in fifth.
                val turnId = if (admitted) model.newId() else fifth as String
                model.ask(second as QuickButton, third as String, turnId)
            }
            2 -> {
                // Builds a Visit draft straight from the four form fields. For example, an empty
                // unit field gives unitId null, and a doc type string that fromWire does not map
                // gives Rut.
                val docType = DocType.fromWire((third as MutableState<String>).value) ?: DocType.Rut
                val docNumber = (fourth as MutableState<String>).value
                val name = (fifth as MutableState<String>).value
                val unitId = (first as MutableState<String>).value.ifBlank { null }
                val draft = PorterDraft(PersonType.Visit, docType, docNumber, name, unitId)
                (second as (PorterDraft) -> Unit)(draft)
            }
            3 -> {
                val state = second as PorteriaUiState
                val checkin = first as DoorCheckin
                val prefilled = DoorCheckins.prefill(checkin, state.units)
                val docNumber = prefilled.docNumber
                // A Rut number must pass Rut.isValid, while any other document type only needs a
                // non-blank number.
                val docValid = when (prefilled.docType) {
                    DocType.Rut -> Rut.isValid(docNumber)
                    else -> docNumber.isNotBlank()
                }
                // The check-in is accepted directly only when the prefilled draft is complete.
                val draft = if (prefilled.name.isNotBlank() && docValid && prefilled.unitId != null) prefilled else null
                // Example: a prefill with a name and a valid Rut but unitId null gives draft null.
                // Then only the third state is set to the string "in", and accept is not called.
                if (draft == null) {
                    (third as MutableState<String>).value = "in"
                } else {
                    (fourth as MutableState<Boolean>).value = true
                    // Here fifth must be a DoorActions; accept receives the check-in id together
                    // with the complete draft, after the fourth flag has been set true.
                    val actions = fifth as DoorActions
                    actions.accept(checkin.id, draft)
                }
            }
            // Sends the quick reply, with the optional Long from fourth, to the ref of the thread
            // in second, then runs the fifth callback.
            4 -> {
                (first as ThreadActions).send((second as ThreadUi).ref, Draft.Quick(third as QuickReply, fourth as Long?))
                (fifth as () -> Unit)()
            }
            // Forwards the message with this localId from the thread in second to the ThreadRef in
            // fifth, then clears the third state to null.
            5 -> {
                (first as ThreadActions).forward((second as ThreadUi).ref, (fourth as MessageUi).localId, fifth as ThreadRef)
                (third as MutableState<Any?>).value = null
            }
            // Passes the unit list, three text states and the string held in first to typeDigit,
            // with first as the last argument.
            6 -> typeDigit(
                second as ArrayList<SiteUnit>,
                third as MutableState<String>,
                fourth as MutableState<String>,
                fifth as MutableState<String>,
                first as String,
            )
            7 -> {
                // Clears the third state only when the list in first is empty; the unit in second
                // is picked in every case.
                if ((first as ArrayList<*>).isEmpty()) {
                    (third as MutableState<Any?>).value = null
                }
                pick(fourth as MutableState<SiteUnit?>, fifth as MutableState<String>, second as SiteUnit)
            }
            8 -> {
                // Advances the round by one (an intValue of 3 is passed to bumpPorteriaRoute as
                // 4). It then sets the shortcut to SERVICIO, clears fourth, and moves the step to
                // Rut and the page to Entry.
                val round = first as MutableIntState
                bumpPorteriaRoute(round, round.intValue + 1)
                (third as MutableState<GateShortcut?>).value = GateShortcut.SERVICIO
                (fourth as MutableState<Any?>).value = null
                (fifth as MutableState<EntryStep>).value = EntryStep.Rut
                (second as MutableState<GatePage>).value = GatePage.Entry
            }
            9 -> {
                // When first holds no Listening state, the text goes straight to the callback in
                // second. Otherwise the text is stored in third and the controller is tapped.
                val listening = first as DictationState.Listening?
                val text = fourth as String
                if (listening == null) {
                    (second as (String) -> Unit)(text)
                } else {
                    (third as MutableState<String>).value = text
                    (fifth as DictationController).tap()
                }
            }
            else -> {
                (first as HapticFeedback).performHapticFeedback(HapticFeedbackType(9))
                // Any earlier hold job is cancelled before a new one is launched, so only the
                // newest job stays referenced in the state.
                val holdJob = third as MutableState<Job?>
                holdJob.value?.cancel()
                val holding = fourth as MutableState<Boolean>
                // holding is set true before the launch, so the coroutine, which is given the same
                // state, starts with it already set.
                holding.value = true
                holdJob.value = (second as CoroutineScope).launch(block = SosHoldButtonHold(holding, null))
                (fifth as () -> Unit)()
            }
        }
        // Every branch ends here, so callers always get Unit, whatever the handler did.
        return Unit
    }
}
