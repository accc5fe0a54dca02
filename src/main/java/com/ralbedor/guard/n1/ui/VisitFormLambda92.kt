/*
 * Re-runs one of two composables during recomposition. The untyped slots are cast back to the
 * parameter types of the chosen call, so the constructor that fills a slot and the branch that
 * reads it must agree on its type.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.porter.HouseholdUnit

/**
 * Restart lambda: recomposes [AuthorizedToday] (classId 0) or [PersonHit]
 * (classId 1) with the captured arguments.
 */
class VisitFormLambda92 private constructor(
    val classId: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val flag1: Boolean,
    val flag2: Boolean,
    val fourth: Any?,
    val count: Int
) : (Any?, Any?) -> Any? {

    /**
     * Slots follow the parameter order of AuthorizedToday: first the column scope, second the
     * list, third the text and fourth the callback.
     */
    constructor(columnScope: ColumnScopeInstance, list: List<*>, text: String, flag1: Boolean, flag2: Boolean, function: (Any?) -> Unit, count: Int) : this(0, columnScope, list, text, flag1, flag2, function, count)
    /**
     * For PersonHit the three-argument function goes into third and the no-argument callback into
     * fourth, matching where the classId 1 branch reads them.
     */
    constructor(unit: HouseholdUnit, person: HouseholdPerson, flag1: Boolean, function: (Any?, Any?, Any?) -> Unit, flag2: Boolean, callback: () -> Unit, count: Int) : this(1, unit, person, function, flag1, flag2, callback, count)

    /**
     * The changed argument is not read; the restart flags come from the captured count.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composerImpl = composer as ComposerImpl;
        when (classId) {
            0 -> {
                // Bit 0 of the captured count is set before it is passed on; for example, a count
                // of 6 becomes 7, and 7 stays 7.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(count or 1);
                val flag = flag2;
                        val function = fourth;
                        AuthorizedToday(
                    first as ColumnScopeInstance,
                    second as List<*>,
                    third as String,
                    flag1,
                    flag,
                    function as (Any?) -> Unit,
                    composerImpl,
                    updateChangedFlags
                );
                return Unit
            }

            else -> {
                // Same flag derivation as the classId 0 branch.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(count or 1);
                        PersonHit(
                    first as HouseholdUnit,
                    second as HouseholdPerson,
                    flag1,
                    third as (Any?, Any?, Any?) -> Unit,
                    flag2,
                    fourth as () -> Unit,
                    composerImpl,
                    updateChangedFlags
                );
                return Unit
            }
        }
    }
}
