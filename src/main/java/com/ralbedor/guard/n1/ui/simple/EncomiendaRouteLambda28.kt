/*
 * Clears the receive form and then moves the parcel flow to a new step. All ten form states go to
 * clearReceive together with a flag that is false for classId 0 and 1 and true for any other
 * value. Only after that is stepState set: to Desk for classId 0 and to Pad for any other value.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.MutableState

class EncomiendaRouteLambda28(
    private val state0: MutableState<String>,
    private val state1: MutableState<String>,
    private val state2: MutableState<RecipientKind?>,
    private val state3: MutableState<String?>,
    private val state4: MutableState<String?>,
    private val state5: MutableState<String?>,
    private val state6: MutableState<String?>,
    private val state7: MutableState<String?>,
    private val state8: MutableState<String?>,
    private val state9: MutableState<RetractionReason>,
    private val stepState: MutableState<ParcelStep>,
    private val classId: Int
) : Function0<Unit> {
    override fun invoke() {
        // Variants 0 and 1 clear without opening the join; variant 0 returns to the desk, the others to the pad.
        clearReceive(
            state0,
            state1,
            state2,
            state3,
            state4,
            state5,
            state6,
            state7,
            state8,
            state9,
            classId != 0 && classId != 1
        )
        stepState.value = if (classId == 0) ParcelStep.Desk else ParcelStep.Pad
    }
}
