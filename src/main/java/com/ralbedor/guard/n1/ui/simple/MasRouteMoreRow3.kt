/*
 * Draws one MoreRow item as a Row emitted by hand through the composer: a teal icon tile, the
 * label taking the leftover width, an optional circular badge and a chevron at the end. invoke
 * takes the composer and a changed mask. It either skips the whole group or emits the Row node,
 * sets its measure policy, locals, key hash and modifier, and then emits its children in order.
 * The children must be emitted between startReusableNode and the closing end(true). status
 * supplies both the tile and the badge colors.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.SurfaceKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.ThreadMap_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.PainterResources_androidKt
import androidx.compose.ui.text.TextStyle
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.GuardStatusColors
import com.ralbedor.guard.n1.ui.TileColors
import com.ralbedor.guard.n1.ui.VisitFormKtUnitField13

/** Row content of a MoreRow item: icon tile, weighted label, optional badge and a trailing chevron. */
class MasRouteMoreRow3(
    val status: GuardStatusColors,
    val icon: Int,
    val label: String,
    val badge: String?,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        val composerImpl = obj as ComposerImpl
        // Keeps the low two bits of the changed mask. A value of 2 together with
        // composerImpl.skipping lets the group be skipped, keeping the previous output.
        val iIntValue = (obj2 as Number).toInt() and 3
        val unit = Unit
        if (iIntValue == 2 && composerImpl.skipping) {
            composerImpl.skipToGroupEnd()
        } else {
            val companion = Modifier.Companion
            val md = GuardSpace.md
            // Padding is GuardSpace.lg horizontally and GuardSpace.md vertically, and md also
            // spaces the children inside the Row.
            val modifierPadding_VpY3zN4 = OffsetKt.padding_VpY3zN4(companion, GuardSpace.lg, md)
            val policy: RowMeasurePolicy =
                RowKt.rowMeasurePolicy(Arrangement.spacedBy_0680j_4(md), Alignment.CenterVertically, composerImpl, 54)
            val i = composerImpl.compoundKeyHash
            val currentCompositionLocalScope: PersistentCompositionLocalMap = composerImpl.currentCompositionLocalScope()
            val modifierMaterializeModifier = Modifier_jvmKt.materializeModifier(composerImpl, modifierPadding_VpY3zN4)
            val function0 = ComposeUiNode.Companion.Constructor
            composerImpl.startReusableNode()
            // A new layout node is created only while inserting; on recomposition the existing
            // node is reused.
            if (composerImpl.inserting) {
                composerImpl.createNode(function0)
            } else {
                composerImpl.useNode()
            }
            AnchoredGroupPath.set_impl(composerImpl, policy, ComposeUiNode.Companion.SetMeasurePolicy)
            AnchoredGroupPath.set_impl(composerImpl, currentCompositionLocalScope, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            val function2 = ComposeUiNode.Companion.SetCompositeKeyHash
            // The m call with SetCompositeKeyHash runs only on insertion or when the remembered
            // value differs from compoundKeyHash, so an unchanged node skips that update.
            if (composerImpl.inserting || composerImpl.rememberedValue() != i) {
                `BackEventCompat$$ExternalSyntheticOutline0`.m(i, composerImpl, i, function2)
            }
            AnchoredGroupPath.set_impl(composerImpl, modifierMaterializeModifier, ComposeUiNode.Companion.SetModifier)
            // The tile always uses the teal pair from status, whatever the item.
            val tonalTile: TileColors = status.tiles.teal
            IconTile_eopBjH0(icon, tonalTile.container, tonalTile.content, null, composerImpl, 0, 8)
            val typography: TextStyle = (composerImpl.consume(TypographyKt.LocalTypography) as Typography).titleMedium
            // The weight is the constant 1.0, so this check never throws and the clamp below keeps
            // it at 1.0. With fill set to true, the label takes all the width left after the tile,
            // badge and chevron.
            if (!(1.0f > 0.0)) {
                val s = `BackEventCompat$$ExternalSyntheticOutline0`.m("invalid weight ", 1.0f, "; must be greater than zero")
                throw IllegalArgumentException(s.toString())
            }
            val element = LayoutWeightElement(if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else 1.0f, true)
            TextKt.Text__4IGK_g(
                label, element, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                typography, composerImpl, 0, 0, 65532
            )
            // The badge sits in its own replace group, so the slot layout stays the same whether
            // badge is null or not. end(false) closes that group in both cases.
            composerImpl.startReplaceGroup(-1357455917)
            val str = badge
            if (str != null) {
                val roundedCornerShape: RoundedCornerShape = RoundedCornerShapeKt.CircleShape
                // The badge content lambda is remembered under a fixed key and built from the
                // badge text.
                val composableLambdaImplRememberComposableLambda: ComposableLambdaImpl =
                    ThreadMap_jvmKt.rememberComposableLambda(-2039214287, VisitFormKtUnitField13(str, 12), composerImpl)
                SurfaceKt.Surface_T9BRK9s(
                    null, roundedCornerShape, status.accent, status.onAccent, 0.0f, null,
                    composableLambdaImplRememberComposableLambda, composerImpl, 12582912, 113
                )
            }
            composerImpl.end(false)
            // The chevron is decorative, with no content description. It is sized GuardSize.icon
            // and tinted onSurfaceVariant from the current color scheme.
            IconKt.Icon_ww6aTOc(
                PainterResources_androidKt.painterResource(R.drawable.ic_chevron_right, 0, composerImpl),
                null,
                SizeKt.size_3ABfNKs(companion, GuardSize.icon),
                (composerImpl.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).onSurfaceVariant,
                composerImpl,
                432,
                0
            )
            // Closes the Row node opened by startReusableNode.
            composerImpl.end(true)
        }
        return unit
    }
}
