package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.ralbedor.guard.n1.porter.Rut

/**
 * The RUT field's editing value, and the text derived from it (grouped as a
 * RUT when numeric).
 */
internal class RutTyping {
    /** The raw editing value, exactly what the IME typed. */
    var typed by mutableStateOf(
        TextFieldValue(text = ""),
        // Equal values are still published.
        policy = neverEqualPolicy(),
    )

    /** The field's text: grouped as you type when numeric, raw otherwise. */
    fun held(numeric: Boolean): String =
        if (numeric) Rut.asYouType(typed.text) else typed.text

    /**
     * The value to show for [text]: the current editing value when it already
     * yields [text], else [text] with the cursor at its end.
     */
    fun shown(text: String, numeric: Boolean): TextFieldValue =
        if (held(numeric) == text) {
            // Returning the live value keeps the IME's cursor and composition while the text is
            // unchanged.
            typed
        } else {
            // The text came from somewhere other than typing, so the old selection may not fit it.
            TextFieldValue(text = text, selection = TextRange(text.length))
        }

    /**
     * Takes the IME's edit and returns the resulting [held] text.
     */
    fun type(edit: TextFieldValue, numeric: Boolean): String {
        // Captured before typed can change, so the rejection test compares against the old grouped
        // text.
        val before = held(numeric)
        // A numeric append that leaves the grouped text unchanged is rejected:
        // the previous editing value is kept.
        if (
            !numeric ||
            edit.annotatedString.length <= typed.annotatedString.length ||
            Rut.asYouType(edit.annotatedString.text) != before
        ) {
            // Non-numeric edits, deletions and same-length edits are always taken. A longer
            // numeric edit is taken only if it changes the grouped text.
            typed = edit
        }
        return held(numeric)
    }
}

/** A [RutTyping] kept across recompositions. */
@Composable
internal fun rememberRutTyping(): RutTyping = remember { RutTyping() }
