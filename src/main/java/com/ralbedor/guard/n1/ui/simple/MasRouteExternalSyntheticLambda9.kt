/*
 * Re-runs MiTurnoDock with its two stored flags and two callbacks when invoked with a composer;
 * the changed constructor argument is accepted but not kept.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/** Restart lambda for MiTurnoDock. */
class MasRouteExternalSyntheticLambda9(
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val onFirst: Function0<Unit>,
    val onSecond: Function0<Unit>,
    changed: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        val composerImpl = obj as ComposerImpl
        // The flags come from the constant 1 rather than from a stored mask, and obj2 is ignored.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
        val function = onFirst
        val function1 = onSecond
        MiTurnoDock(firstFlag, secondFlag, function, function1, composerImpl, updateChangedFlags)
        return Unit
    }
}
