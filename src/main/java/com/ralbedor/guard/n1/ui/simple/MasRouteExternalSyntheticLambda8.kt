/*
 * Holds the arguments of one of four composables and, when invoked with a composer, calls that
 * composable again with the same arguments. classId picks the target: 0 is MasRoute, 1 is
 * AssistantStrip, 2 is DayButton, and any other value is DentroRow. The first and third
 * constructors fix classId at 1 and 2. The second constructor takes classId as its last argument,
 * so it is the only way to reach MasRoute or DentroRow. Each branch casts the stored slots back to
 * the types its target expects.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import com.ralbedor.guard.n1.porter.PorterInsideRow
import com.ralbedor.guard.n1.ui.Propuesta
import java.time.Instant
import kotlin.collections.builders.MapBuilder

/** Restart lambda shared by several composables; [classId] selects which one is invoked again. */
@Suppress("UNCHECKED_CAST")
class MasRouteExternalSyntheticLambda8 : Function2<Any?, Any?, Any?> {
    val classId: Int
    val firstArg: Any?
    val secondArg: Any?
    val fourthArg: Any?
    val thirdArg: Any?
    val callback: Function<*>?
    val flag: Boolean
    /**
     * Changed mask captured at construction. invoke sets its bit 0 before converting it, so a
     * stored 6 becomes 7.
     */
    val changed: Int

    /**
     * Builds the AssistantStrip case. The two Function1 arguments are stored swapped, with
     * function1 in fourthArg and function12 in thirdArg. invoke passes fourthArg before thirdArg,
     * so they reach AssistantStrip in their original order.
     */
    constructor(
        propuesta: Propuesta,
        str: String,
        function1: Function1<*, *>,
        function12: Function1<*, *>,
        function0: Function0<*>,
        z: Boolean,
        i: Int,
    ) {
        classId = 1
        firstArg = propuesta
        secondArg = str
        fourthArg = function1
        thirdArg = function12
        callback = function0
        flag = z
        changed = i
    }

    /**
     * General form: each slot is stored as given with no type check. A wrong type only shows up as
     * a ClassCastException when invoke casts it for the branch named by id.
     */
    constructor(
        any: Any?,
        z: Boolean,
        any1: Any?,
        any2: Any?,
        function: Function<*>?,
        function1: Function<*>?,
        i: Int,
        id: Int,
    ) {
        classId = id
        firstArg = any
        flag = z
        secondArg = any1
        thirdArg = any2
        fourthArg = function
        callback = function1
        changed = i
    }

    /**
     * Builds the DayButton case. The nullable Int goes into firstArg and the String into
     * secondArg, and invoke passes secondArg first to match DayButton's parameter order.
     */
    constructor(
        str: String,
        integer: Int?,
        z: Boolean,
        str1: String,
        modifier: Modifier,
        function: Function0<*>,
        i: Int,
    ) {
        classId = 2
        secondArg = str
        firstArg = integer
        flag = z
        thirdArg = str1
        fourthArg = modifier
        callback = function
        changed = i
    }

    /**
     * obj must be the ComposerImpl. obj2 is ignored in every branch, and every branch returns
     * Unit.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        when (classId) {
            0 -> {
                val composerImpl = obj as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                val builder = thirdArg as MapBuilder<*, *>
                val function = callback as Function3<Any?, Any?, Any?, Unit>
                MasRoute(
                    firstArg as ColumnScopeInstance, flag, secondArg as String, builder,
                    fourthArg as Function1<Any?, Unit>, function, composerImpl, updateChangedFlags
                )
                return Unit
            }
            1 -> {
                val composerImpl = obj as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                val companion = Modifier.Companion
                val z = flag
                // AssistantStrip always gets the plain Modifier companion, since no modifier is
                // stored for this case.
                AssistantStrip(
                    firstArg as Propuesta, secondArg as String, fourthArg as Function1<Any?, Unit>,
                    thirdArg as Function1<Any?, Unit>, callback as Function0<Unit>, companion, z, composerImpl,
                    updateChangedFlags
                )
                return Unit
            }
            2 -> {
                val composerImpl = obj as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                val modifier = fourthArg as Modifier
                val function = callback as Function0<Unit>
                DayButton(
                    secondArg as String, firstArg as Int?, flag, thirdArg as String, modifier, function,
                    composerImpl, updateChangedFlags
                )
                return Unit
            }
            else -> {
                val composerImpl = obj as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                val instant = secondArg as Instant
                val function = fourthArg as Function0<Unit>
                val function1 = callback as Function0<Unit>
                DentroRow(
                    firstArg as PorterInsideRow, flag, instant, thirdArg as Function0<Unit>, function, function1,
                    composerImpl, updateChangedFlags
                )
                return Unit
            }
        }
    }
}
