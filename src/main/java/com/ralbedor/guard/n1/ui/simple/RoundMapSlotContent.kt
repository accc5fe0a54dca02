/*
 * Replays a RoundMapSlot call with the stored map model, the optional RoundMapUi and the optional
 * content lambda, passing changed with its lowest bit set and flags as stored.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.map.RoundMapModel

class RoundMapSlotContent(
    private val model: RoundMapModel,
    private val ui: RoundMapUi?,
    private val content: ((Float, RoundMapUi) -> Unit)?,
    private val changed: Int,
    private val flags: Int,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(
        composer: ComposerImpl,
        intValue: Int,
    ): Unit {
        // ui and content may be null and are passed on unchanged.
        RoundMapSlot(
            model,
            ui,
            content,
            composer,
            AnchoredGroupPath.updateChangedFlags(changed or 0b1),
            flags,
        )
    }
}
