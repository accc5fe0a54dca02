/*
 * Re-runs one of three composables from four untyped captured values plus a flag, choosing by
 * classId: 0 gives ConfirmStep, 1 gives ChoiceTile and any other id gives MapCanvas. Each branch
 * casts the captured values to that composable's parameter types. The values must therefore match
 * the chosen classId, or a ClassCastException is thrown.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.ralbedor.guard.n1.map.MapLayer
import com.ralbedor.guard.n1.map.RoundMapModel
import com.ralbedor.guard.n1.ui.simple.MapCanvas

// Recomposition callbacks for several composables, selected by classId.
class SosPanelLambda15(
    private val first: Any?,
    private val second: Any?,
    private val flag: Boolean,
    private val third: Any?,
    private val fourth: Any?,
    private val flags: Int,
    private val classId: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Builds the ChoiceTile case with classId 1. It stores s1 as first and s as fourth, so that
     * branch hands ChoiceTile s, z, s1, modifier and function in this constructor's own order.
     */
    constructor(s: String, z: Boolean, s1: String, modifier: Modifier, function: () -> Unit, i: Int) : this(
        s1,
        modifier,
        z,
        function,
        s,
        i,
        1,
    )

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            0 -> {


                val impl = p1 as ComposerImpl
                // p2 is cast only as a type check; its value is unused.
                p2 as Int
                // flags or 1 sets bit 0, so 4 becomes 5, and invoke returns whatever ConfirmStep
                // returns.
                AnchoredGroupPath.updateChangedFlags(flags or 1).let { updatedChanged ->
                    ConfirmStep(
                        first as ColumnScope,
                        second as SosStep.Confirming,
                        flag,
                        third as SosActions,
                        fourth as String,
                        impl,
                        updatedChanged,
                    )
                }
            }

            1 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                AnchoredGroupPath.updateChangedFlags(flags or 1).let { updatedChanged ->
                    ChoiceTile(
                        fourth as String,
                        flag,
                        first as String,
                        second as Modifier,
                        third as () -> Unit,
                        impl,
                        updatedChanged,
                    )
                }
            }

            else -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                // Generic casts such as MutableState<Size?> and () -> Unit check only the raw type
                // at runtime, because type arguments are erased.
                AnchoredGroupPath.updateChangedFlags(flags or 1).let { updatedChanged ->
                    MapCanvas(
                        first as RoundMapModel,
                        second as MapLayer,
                        flag,
                        third as MutableState<androidx.compose.ui.geometry.Size?>,
                        fourth as Modifier,
                        impl,
                        updatedChanged,
                    )
                }
            }
        }
    }
}
