/*
 * Handles the confirm action of the visit entry form. When a gap is reported, it moves the guard
 * to that gap by returning to the RUT step, requesting focus, raising a flag state or scrolling a
 * field into view, and then stops. Only when no gap remains does it replace the online ID photo
 * with its dropped form and pass to onDraft a draft built from the captured form states and marked
 * Admitted.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.relocation.BringIntoViewRequesterImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.ralbedor.guard.n1.porter.EntryAuthorization
import com.ralbedor.guard.n1.porter.EntryGap
import com.ralbedor.guard.n1.porter.GateResolution
import com.ralbedor.guard.n1.porter.OnlineIdPhoto
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.PorterOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Leads the guard to the first gap in the entry form. With no gap left, it
 * drops the online ID photo and hands on the draft as admitted.
 */
class VisitFormLambda86(
    val gap: EntryGap?,
    val onStep: (EntryStep) -> Unit,
    val scope: CoroutineScope,
    val onDraft: (PorterDraft) -> Unit,
    val focusForGap3: FocusRequester,
    val focusForGap4: FocusRequester,
    val flagState: MutableState<Any?>,
    val focusForGap9: FocusRequester,
    val focusForGap6: FocusRequester,
    val bringIntoView: BringIntoViewRequesterImpl,
    val bringIntoViewForGap8: BringIntoViewRequesterImpl,
    val photoState: MutableState<Any?>,
    val resident: GateResolution.Resident,
    val draftInput: PorterDraft,
    val authorization: EntryAuthorization,
    val formState1: MutableState<Any?>,
    val formState2: MutableState<Any?>,
    val formState3: MutableState<Any?>,
    val formState4: MutableState<Any?>,
    val formState5: MutableState<Any?>,
    val formState6: MutableState<Any?>,
    val formState7: MutableState<Any?>,
    val formState8: MutableState<Any?>,
    val formState9: MutableState<Any?>,
    val formState10: MutableState<Any?>,
    val list: List<Any?>,
    val formState11: MutableState<Any?>,
    val formState12: MutableState<Any?>,
    val draftFlag: Boolean
) : () -> Any? {

    override fun invoke(): Any? {
        val currentGap = gap;
        // A null gap is the only path that builds and hands on a draft; any non-null gap returns
        // Unit without calling onDraft.
        if (currentGap != null) {
            // Gaps 0-2 go back to the RUT step; the others focus, flag or scroll to the missing field.
            when (currentGap.ordinal) {
                0, 1, 2 -> {
                    onStep.invoke(EntryStep.Rut);
                    return Unit
                }

                // runCatching swallows any exception from requestFocus, so a field that cannot
                // take focus leaves the screen unchanged, and the branch still reaches the return
                // below.
                3 -> runCatching { focusForGap3.requestFocus() }

                4 -> runCatching { focusForGap4.requestFocus() }

                5 -> {
                    // Gap 5 gets no focus or scroll; it only raises flagState to true.
                    flagState.value = true;
                    return Unit
                }

                6 -> {
                    val result = runCatching { focusForGap6.requestFocus() };
                    // Scroll to the field when it cannot take focus.
                    if (result.isFailure) {
                        // bringIntoView is a suspend call, so it is launched in scope, and this
                        // handler returns before the scroll finishes.
                        scope.launch { bringIntoView.bringIntoView() };
                    }
                }

                7 -> {
                    // Gap 7 scrolls with the same requester that gap 6 falls back to, without
                    // trying focus first.
                    scope.launch { bringIntoView.bringIntoView() };
                    return Unit
                }

                8 -> {
                    scope.launch { bringIntoViewForGap8.bringIntoView() };
                    return Unit
                }

                9 -> runCatching { focusForGap9.requestFocus() }

                else -> throw NoWhenBranchMatchedException()
            }
            // Gaps 3, 4, 6 and 9 reach this return after their focus attempt, whether or not it
            // succeeded.
            return Unit
        }
        // photoState must hold an OnlineIdPhoto here, or the cast throws ClassCastException; the
        // dropped photo is written before onDraft is called.
        photoState.value = (photoState.value as OnlineIdPhoto).dropped();
        // Every draft handed on from this handler is marked Admitted.
        val outcome = PorterOutcome.Admitted;
        onDraft.invoke(
            `NewVisitForm$draft`(
                resident,
                draftInput,
                authorization,
                formState1,
                formState2,
                formState3,
                formState4,
                formState5,
                formState6,
                formState7,
                formState8,
                formState9,
                formState10,
                list,
                formState11,
                formState12,
                draftFlag,
                outcome
            )
        );
        return Unit
    }
}
