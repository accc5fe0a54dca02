package com.ralbedor.guard.n1.dictation

import java.util.Locale

/**
 * Appends dictated text to [current]. Into an empty field the text goes with its
 * first letter title-cased; otherwise it is joined with a single space.
 */
fun appendDictated(current: String, heard: String): String {
    val text = heard.trim()
    if (text.isEmpty()) return current
    if (current.isBlank()) {
        // Only the first character changes: "hola mundo" becomes "Hola mundo".
        return text.replaceFirstChar { it.titlecase(Locale.ROOT) }
    }
    // Trailing spaces are dropped so exactly one space joins: "a  " plus "b" gives "a b".
    return current.trimEnd() + " " + text
}
