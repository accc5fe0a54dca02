package com.ralbedor.guard.n1.ui.simple

import android.os.Build
import android.util.Log

/** Aplica una regla de texto: en Robolectric la falla se lanza; fuera de ahí solo se registra. */
internal fun copyRule(rule: () -> Unit) {
    // Under Robolectric the rule runs unguarded, so broken copy fails the test.
    if (Build.FINGERPRINT == "robolectric") {
        rule()
        return
    }
    // Only IllegalArgumentException is caught; any other exception still propagates.
    try {
        rule()
    } catch (rejection: IllegalArgumentException) {
        // Fuera de las pruebas, una regla rota se registra y no detiene la app.
        Log.w("Guardia", rejection.message ?: "")
    }
}

/**
 * Exige que [text] tenga un número de palabras revisables dentro de [range];
 * si no, lanza IllegalArgumentException.
 */
internal fun requireWords(text: String, range: IntRange, what: String) {
    val words = wordCount(text)
    require(words in range) {
        "$what «$text» tiene $words palabras; el máximo es ${range.last}"
    }
}

/**
 * Palabras REVISABLES: las que tienen alguna letra, separadas por espacios y
 * saltos de línea. No cuentan las que llevan cifras ("8vo", "312B") ni las de
 * hasta tres letras que siguen a una palabra con cifras.
 */
internal fun wordCount(text: String): Int {
    var count = 0
    var afterNumber = false
    // Only spaces and newlines split words; a tab stays inside a word. E.g. "Depto 312 B norte"
    // counts 2: "312" has a digit and "B" follows it.
    for (word in text.split(' ', '\n').filter { it.isNotBlank() }) {
        val hasDigit = word.any(Char::isDigit)
        // Una palabra corta de solo letras tras una cifra va con la cifra.
        val hasAbbreviation = afterNumber && word.length <= 3 && word.all(Char::isLetter)
        if (!hasDigit && !hasAbbreviation && word.any(Char::isLetter)) {
            count++
        }
        // Only the word just before counts, so "312 B c" counts "c".
        afterNumber = hasDigit
    }
    return count
}
