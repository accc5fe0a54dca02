/*
 * Lets Compose re-run either MessageItem (classId 0) or AssistantStrip with stored arguments, the
 * composer taken from p1 and the saved flags with bit 1 ORed in. Each constructor fixes the
 * selector and lays out the slots that its branch reads.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

import com.ralbedor.guard.n1.threads.MessageUi
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.ui.simple.AssistantStrip

// Recomposition entry: classId 0 for MessageItem, otherwise AssistantStrip
class ThreadPanelLambda45 private constructor(val classId: Int, val arg0: Any?, val arg1: Any?, val arg2: Any?, val arg3: Function0<*>, val arg4: Any?, val arg5: Boolean, val arg6: Function1<*, *>, val arg7: Int) : Function2<Any?, Any?, Any?> {

    /**
     * The arguments are kept in the same order that MessageItem takes them.
     */
    constructor(ui: MessageUi, ref: ThreadRef, actions: ThreadActions, function: Function0<*>, function1: Function0<*>, z: Boolean, function2: Function1<*, *>, i: Int) : this(0, ui, ref, actions, function, function1, z, function2, i)

    /**
     * function goes into arg6 and function1 into arg2. The AssistantStrip branch passes arg6 as
     * the third parameter and arg2 as the fourth, so the call follows the constructor's order:
     * function, function1, function2, modifier, z.
     */
    constructor(propuesta: Propuesta, s: String, function: Function1<*, *>, function1: Function1<*, *>, function2: Function0<*>, modifier: Modifier, z: Boolean, i: Int) : this(1, propuesta, s, function1, function2, modifier, z, function, i)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            0 -> { MessageItem(arg0 as MessageUi, arg1 as ThreadRef, arg2 as ThreadActions, arg3 as () -> Unit, arg4 as () -> Unit, arg5, arg6 as (String) -> Unit, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(arg7 or 1)); return Unit }
            else -> { AssistantStrip(arg0 as Propuesta, arg1 as String, arg6 as (Propuesta) -> Unit, arg2 as (String?) -> Unit, arg3 as () -> Unit, arg4 as Modifier, arg5, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(arg7 or 1)); return Unit }
        }
    }


}
