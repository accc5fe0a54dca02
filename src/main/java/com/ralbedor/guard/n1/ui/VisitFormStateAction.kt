/*
 * Wraps a MutableState and a numeric kind into a no-argument lambda, so that invoking it performs
 * one fixed action on that state. Most kinds write true, false or null into the state and return
 * Unit. Kind 5 instead reads the state as ThreadsUiState and returns a list of thread targets, and
 * kind 6 runs the function held in the state.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.UnitName
import com.ralbedor.guard.n1.threads.ThreadRef

private class VisitFormStateAction(private val state: MutableState<Any?>, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> state.value = true
            1 -> state.value = true
            2 -> state.value = null
            3 -> state.value = false
            4 -> state.value = true
            5 -> {
                // Thread targets: one per unit (blank labels fall back to "Departamento"), then the central desk
                val units = (state.value as ThreadsUiState).units.map { ui ->
                    val label = ui.label
                    // A blank label never reaches UnitName.of; a non-blank label is passed to it
                    // along with the same fallback text.
                    ui.ref to if (label.isBlank()) "Departamento" else UnitName.of(label, "Departamento")
                }
                // With two units the result has three pairs, and the central entry is always the
                // last.
                return units + listOf(ThreadRef.Central to "Central")
            }
            6 -> (state.value as () -> Unit)()
            7 -> state.value = false
            8 -> state.value = true
            9 -> state.value = false
            10 -> state.value = true
            11 -> state.value = false
            12 -> state.value = true
            13 -> state.value = false
            14 -> state.value = true
            15 -> state.value = false
            16, 17, 18, 19, 20, 21 -> state.value = null
            22 -> state.value = false
            23 -> state.value = true
            24 -> state.value = false
            25 -> state.value = false
            26 -> state.value = true
            27 -> state.value = true
            28 -> state.value = false
            else -> state.value = null
        }
        // Every kind except 5 ends here, so the caller gets Unit unless it asked for the thread
        // list.
        return Unit
    }
}
