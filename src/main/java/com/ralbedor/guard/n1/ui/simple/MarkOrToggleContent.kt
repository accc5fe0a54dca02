/*
 * Calls PointMark when classId is 0 and RefusedToggle otherwise, passing the captured Boolean, the
 * cast argument and a fixed mask of 0b1 through updateChangedFlags.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.ui.SyncStage

class MarkOrToggleContent(
    private val flag: Boolean,
    private val arg: Any?,
    flags: Int,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    /**
     * arg must be a SyncStage when classId is 0 and a (Boolean) -> Unit otherwise; the function
     * type's parameter is not checked at runtime, which this suppression covers.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        composer: ComposerImpl,
        intValue: Int,
    ): Unit {
        when (classId) {
            0 -> PointMark(
                flag,
                arg as SyncStage,
                composer,
                AnchoredGroupPath.updateChangedFlags(0b1),
            )
            else -> RefusedToggle(
                flag,
                arg as (Boolean) -> Unit,
                composer,
                AnchoredGroupPath.updateChangedFlags(0b1),
            )
        }
    }
}
