/*
 * Produces initial values for remembered UI state, keyed by variant. Most variants create a
 * MutableState holding a String, a Boolean or null, and three create an int state starting at 0. A
 * few run a requireWords check on a fixed text and return Unit.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import com.ralbedor.guard.n1.ui.simple.requireWords

// Several unrelated initializers share this class; the variant selects which one runs.
class VisitFormKtExternalSyntheticLambda5(val variant: Int) : () -> Any? {

    override fun invoke(): Any? {
        return when (variant) {
            // Variant 0 does no work and returns Unit.
            0 -> Unit
            // Every object state here uses neverEqualPolicy, so each write counts as a change and
            // triggers recomposition even when the new value equals the old one.
            1 -> mutableStateOf("rut", neverEqualPolicy())
            2 -> mutableStateOf(null, neverEqualPolicy())
            3 -> mutableStateOf(null, neverEqualPolicy())
            4 -> mutableStateOf("", neverEqualPolicy())
            5 -> mutableStateOf("", neverEqualPolicy())
            6 -> mutableStateOf("", neverEqualPolicy())
            7 -> mutableStateOf(false, neverEqualPolicy())
            8 -> mutableStateOf("", neverEqualPolicy())
            9 -> mutableIntStateOf(0)
            10 -> mutableIntStateOf(0)
            11 -> mutableStateOf(false, neverEqualPolicy())
            12 -> mutableStateOf("", neverEqualPolicy())
            13 -> mutableStateOf(false, neverEqualPolicy())
            14 -> mutableStateOf("", neverEqualPolicy())
            15 -> mutableIntStateOf(0)
            16 -> mutableStateOf(false, neverEqualPolicy())
            17 -> mutableStateOf(null, neverEqualPolicy())
            18 -> mutableStateOf(null, neverEqualPolicy())
            // Variant 19 returns null itself, not a state that holds null.
            19 -> null
            20 -> {
                // Passes a text, an Int range and a label to requireWords and then returns Unit;
                // the check runs again on every invoke.
                requireWords("No quiso identificarse", 1..3, "El bot\u00f3n")
                Unit
            }
            21 -> mutableStateOf(false, neverEqualPolicy())
            22 -> mutableStateOf(null, neverEqualPolicy())
            23 -> mutableStateOf(false, neverEqualPolicy())
            24 -> {
                requireWords("Qui\u00e9n retira", 1..2, "El t\u00edtulo")
                Unit
            }
            25 -> {
                requireWords("Entrega", 1..2, "La entrega")
                Unit
            }
            26 -> mutableStateOf("Ingresada por error", neverEqualPolicy())
            27 -> mutableStateOf(false, neverEqualPolicy())
            28 -> mutableStateOf(null, neverEqualPolicy())
            else -> {
                // Any variant above 28 or below 0 ends here with the Motivo check.
                requireWords("Motivo", 1..1, "El campo")
                Unit
            }
        }
    }
}
