/*
 * Holds three SOS and drag callbacks behind one selector, each sharing a float value. Mode 0
 * clamps a dragged offset into 0..limit. Mode 1 gives the SOS button its role, description, hold
 * state, click action and custom action. Mode 2 draws the hold ring, which is a faint full track
 * with a progress arc on top. The float is the drag limit in mode 0 and a progress fraction in
 * modes 1 and 2.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription

import com.ralbedor.guard.n1.ui.simple.SosHoldLambda8

// classId: 0 clamped drag, 1 SOS button semantics, 2 SOS hold progress ring
class ThreadPanelLambda42 private constructor(val classId: Int, val arg0: Float, val arg1: Any?) : Function1<Any?, Any?> {

    /**
     * The selector comes from i and is expected to be 0 or 1, because branch 2 needs
     * GuardStatusColors and not a state.
     */
    constructor(f: Float, state: MutableState<*>, i: Int) : this(i, f, state)

    /**
     * Always selects ring drawing, with f as the progress fraction.
     */
    constructor(colors: GuardStatusColors, f: Float) : this(2, f, colors)

    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> { dragBy(arg0, arg1 as ParcelableSnapshotMutableFloatState, p1 as Float); return Unit }
            1 -> { setSosSemantics(arg0, arg1 as MutableState<*>, p1 as SemanticsConfiguration); return Unit }
            else -> { drawRing(arg1 as GuardStatusColors, arg0, p1 as DrawScope); return Unit }
        }
    }

    /**
     * maxOffset must be at least 0, or coerceIn throws. For example, with a limit of 200 and an
     * offset of 190, a delta of 25 gives 215, which is stored as 200; a result below 0 is stored
     * as 0.
     */
    private fun dragBy(maxOffset: Float, offset: ParcelableSnapshotMutableFloatState, delta: Float) {
        offset.floatValue = (offset.floatValue + delta).coerceIn(0.0f, maxOffset)
    }

    /**
     * With progress 0.5, 0.5 × 3000 = 1500, and 1500 / 1000 = 1.5, which truncates to "1 s". At 0
     * no state description is set. The click action and the "Enviar SOS" action both act on
     * holdState through SosHoldLambda8.
     */
    private fun setSosSemantics(progress: Float, holdState: MutableState<*>, configuration: SemanticsConfiguration) {
        configuration.role = Role.Button
        configuration.contentDescription = "SOS. Mant\u00e9n presionado 3 segundos"
        if (progress > 0.0f) {
            // progress is a fraction of the 3 second hold
            configuration.stateDescription = (progress * 3000L / 1000).toInt().toString() + " s"
        }
        val onClick = SosHoldLambda8(holdState, 26) as () -> Boolean
        configuration.set(SemanticsActions.OnClick, AccessibilityAction(null, onClick))
        configuration.customActions = listOf(CustomAccessibilityAction("Enviar SOS", SosHoldLambda8(holdState, 27) as () -> Boolean))
    }

    /**
     * The arc is inset by half the stroke so it stays inside the bounds: in a 100 px box with an 8
     * px stroke, the arc box is 92 px at (4, 4). The progress arc starts at the top (-90°), and
     * 0.25 sweeps 90°.
     */
    private fun drawRing(colors: GuardStatusColors, progress: Float, drawScope: DrawScope) {
        val strokeWidth = with(drawScope) { GuardSize.sosRingTrack.toPx() }
        val stroke = Stroke(width = strokeWidth)
        val offs = strokeWidth / 2
        val size = Size(drawScope.size.width - strokeWidth, drawScope.size.height - strokeWidth)
        val topLeft = Offset(offs, offs)
        drawScope.drawArc(color = colors.sos.copy(alpha = 0.15f), startAngle = 0.0f, sweepAngle = 360.0f, useCenter = false, topLeft = topLeft, size = size, style = stroke)
        if (progress > 0.0f) {
            drawScope.drawArc(color = colors.sos, startAngle = -90.0f, sweepAngle = progress * 360.0f, useCenter = false, topLeft = topLeft, size = size, style = stroke)
        }
    }

}
