/*
 * Supplies three one-argument callbacks chosen by selector: two fill a SemanticsConfiguration, and
 * the third runs RutTyping on a TextFieldValue and stores the result in a MutableState. The
 * Boolean slot means something different in each case: whether to show reply, a typing flag, or
 * the selected state.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.input.TextFieldValue

// classId: 0 message accessibility actions, 1 RUT typing, otherwise option semantics
class ThreadPanelLambda40(val classId: Int, val arg0: Any?, val arg1: Any?, val arg2: Boolean) : Function1<Any?, Any?> {

    /**
     * Used for the message actions; it always selects classId 0.
     */
    constructor(function: Function0<*>, function1: Function0<*>, z: Boolean) : this(0, function, function1, z)

    /**
     * The result is always Unit; p1 is cast according to the branch.
     */
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> {
                setMessageActions(arg0 as Function0<*>, arg1 as Function0<*>, arg2, p1 as SemanticsConfiguration)
                return Unit
            }
            1 -> {
                typeRut(arg0 as RutTyping, arg1 as MutableState<Any?>, arg2, p1 as TextFieldValue)
                return Unit
            }
            else -> {
                setOptionSemantics(arg0 as Int?, arg1 as String?, arg2, p1 as SemanticsConfiguration)
                return Unit
            }
        }
    }

    /**
     * The two actions use ThreadPanelLambda46 modes 0 and 2, which both run the callback and
     * return true. When showReply is false, the null drops out and only "Opciones" stays, so the
     * list holds one or two entries in that order.
     */
    private fun setMessageActions(onOptions: Function0<*>, onReply: Function0<*>, showReply: Boolean, configuration: SemanticsConfiguration) {
        val options = CustomAccessibilityAction("Opciones", ThreadPanelLambda46(0, onOptions) as () -> Boolean)
        val reply = CustomAccessibilityAction("Responder", ThreadPanelLambda46(2, onReply) as () -> Boolean)
        configuration.customActions = arrayOf(options, if (showReply) reply else null).filterNotNull()
    }

    /**
     * The value produced by typing.type replaces the whole state value on each edit, and the flag
     * is passed through unchanged.
     */
    private fun typeRut(typing: RutTyping, mutableState: MutableState<Any?>, flag: Boolean, value: TextFieldValue) {
        mutableState.value = typing.type(value, flag)
    }

    /**
     * The role is Button in every case. selected is set only when a key is present, so options
     * without a key report no selection state. The description is left unset when null.
     */
    private fun setOptionSemantics(selectionKey: Int?, description: String?, isSelected: Boolean, configuration: SemanticsConfiguration) {
        configuration.role = Role.Button
        if (selectionKey != null) {
            configuration.selected = isSelected
        }
        if (description != null) {
            configuration.contentDescription = description
        }
    }

}
