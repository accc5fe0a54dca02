/*
 * Handles a callback whose argument type depends on number: 0 treats the argument as a
 * CapturedPhoto to send, and any other value treats it as typed text to store. The state must hold
 * a Boolean when number is 0 and a String otherwise, or the cast fails.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.threads.ThreadRef

/** Envía la foto capturada, o guarda el texto escrito (hasta 1000 caracteres) y avisa que se está escribiendo. */
internal class ThreadPanelLambda6(
    private val actions: ThreadActions,
    private val ref: ThreadRef,
    private val state: MutableState<*>,
    private val number: Int,
) : (Any?) -> Unit {

    override fun invoke(obj: Any?) {
        when (number) {
            0 -> {
                invoke(obj as CapturedPhoto)
            }
            else -> {
                invoke(obj as String)
            }
        }
    }

    /**
     * Sets the Boolean state to false before the photo is handed to actions.sendPhoto.
     */
    @Suppress("UNCHECKED_CAST")
    private fun invoke(draft: CapturedPhoto) {
        (state as MutableState<Boolean>).value = false
        actions.sendPhoto(ref, draft)
    }

    @Suppress("UNCHECKED_CAST")
    private fun invoke(text: String) {
        // Keeps at most 1000 characters: a 1200-character paste is stored cut to 1000. typing() is
        // called only when the stored text is not blank, so empty or whitespace-only text is
        // stored without it.
        val taken = text.take(1000)
        (state as MutableState<String>).value = taken
        val canSend = !(state.value as String).isBlank()
        if (canSend) {
            actions.typing(ref)
        }
    }
}
