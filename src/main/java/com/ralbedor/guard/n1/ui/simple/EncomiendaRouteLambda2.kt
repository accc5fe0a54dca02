/*
 * Turns each new TextFieldValue into a string by calling typing.type with the flag true, then
 * hands that string to onText.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.ui.text.input.TextFieldValue
import com.ralbedor.guard.n1.ui.RutTyping

class EncomiendaRouteLambda2(
    private val onText: (String) -> Unit,
    private val typing: RutTyping,
    private val classId: Int
) : Function1<TextFieldValue, Unit> {
    override fun invoke(
        p1: TextFieldValue
    ) {
        val typedFormatted: String = typing.type(p1, true)
        onText(typedFormatted)
    }
}
