/*
 * Packs many no-argument state setters into one callable. Each instance holds a MutableState and a
 * classId, and invoking it writes the value chosen by classId into that state. The state is typed
 * Any?, so the caller must pair each classId with a state whose real value type fits, or the casts
 * for ids 1, 2 and 16 throw.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState

import com.ralbedor.guard.n1.evidence.FlashChoice

// classId picks which state update this callback performs
private class DutyScreenStateAction(private val state: MutableState<Any?>, val classId: Int) : () -> Unit {
    override fun invoke() {
        // Ids 0 to 28 are handled explicitly; any other id, including a negative one, clears the
        // state to null.
        when (classId) {
            0 -> state.value = false
            // Advances to the next FlashChoice in declaration order and wraps from the last back
            // to the first: for the last entry, ordinal n-1 gives n % n = 0.
            1 -> { val v = state.value as FlashChoice; state.value = FlashChoice.entries[(v.ordinal + 1) % FlashChoice.entries.size] }
            2 -> state.value = !(state.value as Boolean)
            3 -> state.value = null
            4 -> state.value = null
            5 -> state.value = null
            6 -> state.value = null
            7 -> state.value = ""
            8 -> state.value = ""
            9 -> state.value = "out"
            10 -> state.value = true
            11 -> state.value = true
            12 -> state.value = true
            13 -> state.value = false
            14 -> state.value = false
            15 -> state.value = true
            // Replaces the note with a copy marked complete and keeps its other fields, so the
            // state holds a new value for observers.
            16 -> state.value = (state.value as HandoverNote).copy(complete = true)
            17 -> state.value = DutyPlace.PorEnviar
            18 -> state.value = null
            19 -> state.value = false
            20 -> state.value = DutyPlace.More
            21 -> state.value = true
            22 -> state.value = DutyPlace.More
            23 -> state.value = DutyPlace.More
            24 -> state.value = DutyPlace.More
            25 -> state.value = false
            26 -> state.value = false
            27 -> state.value = false
            28 -> state.value = true
            else -> state.value = null
        }
    }
}
