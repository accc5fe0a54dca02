package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.ralbedor.guard.n1.porter.OnlineIdPhoto
import com.ralbedor.guard.n1.porter.Rut

/**
 * Maneja el cambio del campo de documento. Si el campo es RUT y el texto
 * cambió, reenmascara el valor y recoloca el cursor; si no, guarda el texto y
 * la selección tal cual. Todo cambio de texto descarta la foto del documento.
 */
class RutFieldChangeHandler(
    private val isRutField: Boolean,
    private val previousState: MutableState<String>,
    private val rangeState: MutableState<TextRange>,
    private val displayState: MutableState<String>,
    private val photoState: MutableState<OnlineIdPhoto>,
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        // Compared with the value shown before this change. The result picks the re-mask branch
        // and decides whether the photo is dropped.
        val wasEqual = value.annotatedString.text == previousState.value
        val text = value.annotatedString.text
        if (isRutField && !wasEqual) {
            val previous = previousState.value
            // Clamped so that take and drop below never use a caret past the end of the text.
            val caret = value.selection.end.coerceIn(0, text.length)
            val removed = previous.length - text.length
            // Taken only when one run of `removed` characters was cut at the caret. E.g. "12.345"
            // to "12345" with the caret at 2: take(2)="12" plus drop(3)="345".
            val (display, mapped) =
                if (removed > 0 && text == previous.take(caret) + previous.drop(removed + caret)) {
                    // Borrado de un tramo junto al cursor: se reenmascara lo conservado a cada lado.
                    var before = Rut.`edited$kept$4`(text.take(caret))
                    val after = Rut.`edited$kept$4`(text.drop(caret))
                    if (before + after == Rut.`edited$kept$4`(previous)) {
                        // Solo se borró puntuación: se quita además el último carácter antes del cursor.
                        before = before.dropLast(1)
                    }
                    val joined = before + after
                    // Se agrega el guion si el cursor quedó al final o el valor anterior terminaba en guion.
                    val masked = Rut.asYouType(
                        if (joined.length >= 2 && (after.isEmpty() || previous.trimEnd().endsWith("-"))) {
                            joined + "-"
                        } else {
                            joined
                        }
                    )
                    if (after.isEmpty()) {
                        masked to masked.length
                    } else {
                        // El cursor queda tras los mismos caracteres conservados, sin contar puntos ni guiones.
                        var index = 0
                        var counted = 0
                        // Example: masked "1.234.567-8" with before.length 4 stops at index 5,
                        // just after the '4'.
                        while (index < masked.length && counted < before.length) {
                            if (masked[index] != '.' && masked[index] != '-') {
                                counted++
                            }
                            index++
                        }
                        masked to index
                    }
                } else {
                    // Insertions, replacements and other edits use the caret-aware overload, which
                    // returns both the text and the cursor.
                    Rut.asYouType(caret, text)
                }
            // Stores the masked text, so the next change is compared against what is on screen.
            previousState.value = display
            rangeState.value = TextRange(mapped)
            displayState.value = display
        } else {
            // Texto crudo: campo no RUT, o texto idéntico al actual.
            previousState.value = text
            // The selection is kept as given, including a non-collapsed range.
            rangeState.value = value.selection
            displayState.value = text
        }
        // Editar el identificador invalida la foto ya tomada.
        if (!wasEqual) photoState.value = photoState.value.dropped()
    }
}
