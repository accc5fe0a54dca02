/*
 * Supplies initial state holders and text checks, chosen by variant. Some branches create a
 * MutableState: a field's text, the unit number taken from a label, or the starting EntryStep. The
 * others check the word count of a label or message and return Unit. Branches that use value!!
 * need a non-null value and throw NullPointerException otherwise.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.mutableStateOf
import com.ralbedor.guard.n1.porter.NewUnitLabels
import com.ralbedor.guard.n1.ui.simple.requireWords
import com.ralbedor.guard.n1.ui.simple.wordCount

class VisitFormKtLambda85(private val value: String?, private val variant: Int) : () -> Any? {

    override fun invoke(): Any? {
        when (variant) {
            0 -> return mutableStateOf(value ?: "")
            1 -> {
                // Keeps only the unit number from a tower label, or strips a leading "casa"
                val trimmed = value!!.trim()
                val result = NewUnitLabels.towerLabel.matchEntire(trimmed)
                val number = if (result != null) {
                    result.groupValues[3]
                } else {
                    // For example, when towerLabel does not match, " Casa 12 " trims to "Casa 12",
                    // and the case-insensitive prefix removal leaves "12". Text without that
                    // prefix is kept as trimmed.
                    Regex("^casa\\s+", RegexOption.IGNORE_CASE).replace(trimmed, "")
                }
                return mutableStateOf(number)
            }
            2 -> requireWords(value!!, 1..2, "El dictado")
            3 -> requireWords(value!!, 1..4, "El aviso")
            4 -> requireWords(value!!, 1..2, "El t\u00edtulo")
            5 -> requireWords(value!!, 1..2, "La etiqueta")
            // require throws IllegalArgumentException with this message when the text has more
            // than two words. Only an upper bound is checked here.
            6 -> require(wordCount(value!!) <= 2) { "La etiqueta \u00ab$value\u00bb pasa de dos palabras" }
            7 -> requireWords(value!!, 1..2, "La pesta\u00f1a")
            8 -> requireWords(value!!, 1..4, "El error")
            9 -> requireWords(value!!, 1..2, "La etiqueta")
            10 -> {
                // A chip with a digit may have no words
                val hasDigit = value!!.any { it.isDigit() }
                // A digit lowers the minimum to zero words, while text without digits still needs
                // one or two.
                requireWords(value, (if (hasDigit) 0 else 1)..2, "El chip")
            }
            11 -> require(wordCount(value!!) <= 2) { "La etiqueta \u00ab$value\u00bb pasa de dos palabras" }
            12 -> requireWords(value!!, 1..2, "La etiqueta")
            // A non-null value starts the form at Datos and skips Rut. A null value starts at Rut.
            13 -> return mutableStateOf(if (value != null) EntryStep.Datos else EntryStep.Rut)
            14 -> return mutableStateOf(value)
            15 -> return mutableStateOf(value ?: "")
            16 -> requireWords(value!!, 1..2, "El campo")
            17 -> {
                val hasDigit = value!!.any { it.isDigit() }
                requireWords(value, (if (hasDigit) 0 else 1)..3, "El estado")
            }
            else -> requireWords(value!!, 1..2, "El t\u00edtulo")
        }
        return Unit
    }
}
