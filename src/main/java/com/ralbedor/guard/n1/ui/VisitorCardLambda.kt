/*
 * Draws one of two list items in Jetpack Compose: a visitor row or a protocol card that can
 * expand. Which one depends on classId, and each secondary constructor sets it. The same generic
 * fields carry different data in each mode. In mode 0, name and document are nullable strings. In
 * mode 1, name holds a Protocolo and document holds GuardStatusColors. Both branches build nested
 * layout nodes with one repeated sequence: measure policy, composition locals, node start, then
 * create or reuse, then properties, then end. Every node start and every replace group must be
 * closed in matching order, or the composer's slot table goes out of step.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ThreadMap_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.PainterResources_androidKt
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.postorder.Protocolo
import com.ralbedor.guard.n1.ui.simple.Categoria
import com.ralbedor.guard.n1.ui.simple.ConsignaRouteKt
import com.ralbedor.guard.n1.ui.simple.MesonKt
import com.ralbedor.guard.n1.ui.simple.`MesonKt$$ExternalSyntheticLambda6`

// Shared composable body: classId 0 draws a visitor row, classId 1 draws an
// expandable protocol card with its numbered steps.
class `VisitFormKt$VisitorCard$1` private constructor(
    @JvmField val classId: Int,
    @JvmField val onEditName: Function0<Unit>?,
    @JvmField val frequent: Boolean,
    @JvmField val name: Any?,
    @JvmField val document: Any?,
    @JvmField val scheme: ColorScheme,
) : Function2<Any?, Any?, Any?> {

    /**
     * Builds mode 1, the protocol card. The protocolo goes into name and the colors go into
     * document. The frequent flag acts as the expanded state. The function becomes the header's
     * click handler, so mode 1 always holds a non-null handler.
     */
    constructor(
        function: Function0<Unit>,
        frequent: Boolean,
        protocolo: Protocolo,
        colors: GuardStatusColors,
        scheme: ColorScheme,
    ) : this(1, function, frequent, protocolo, colors, scheme)

    /**
     * Builds mode 0, the visitor row. Each of function, name and document may be null. A null name
     * changes the layout, and a null document shows as empty text.
     */
    constructor(
        frequent: Boolean,
        function: Function0<Unit>?,
        name: String?,
        scheme: ColorScheme,
        document: String?,
    ) : this(0, function, frequent, name, document, scheme)

    /**
     * Both modes take a composer and a changed-flags value and always return Unit. The composer is
     * cast to ComposerImpl, so any other Composer implementation causes a ClassCastException.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        when (classId) {
            0 -> {
                val impl = composer as ComposerImpl
                // This skips all work when the low two bits of changed are 2 and the composer
                // reports it can skip. For example, 6 and 3 gives 2, so it skips, while 1 and 3
                // gives 1, so it composes.
                if (((changed as Number).toInt() and 3) == 2 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    val companion = Modifier.Companion
                    val lg = GuardSpace.lg
                    val md = GuardSpace.md
                    // The mask 4 marks the third padding argument, the end padding, as defaulted.
                    // The row therefore has lg at the start and md at top and bottom, but no end
                    // padding. The trailing button or spacer supplies the right margin instead.
                    val modifier = OffsetKt.`padding_qDBjuR0$default`(companion, lg, md, 0.0f, md, 4)
                    val vertical = Alignment.CenterVertically
                    // The outer row spaces its children by md and centres them vertically.
                    val policy = RowKt.rowMeasurePolicy(Arrangement.spacedBy_0680j_4(md), vertical, impl, 54)
                    // The key hash and the current locals are read before the node starts, so they
                    // describe this node's position in the tree.
                    val compoundKeyHash = impl.compoundKeyHash
                    val map = impl.currentCompositionLocalScope()
                    val modifier1 = Modifier_jvmKt.materializeModifier(impl, modifier)
                    val constructor = ComposeUiNode.Constructor
                    // When the composer is inserting, a fresh layout node is created. Otherwise
                    // the node already at this slot is reused, and only the setters below update
                    // it.
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    // The measure policy and then the resolved locals are written to the node.
                    // These writes only apply when the values differ from what the node already
                    // holds.
                    AnchoredGroupPath.set_impl(impl, policy, setMeasurePolicy)
                    val setCompositionLocals = ComposeUiNode.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(impl, map, setCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is pushed to the node only on first insert or when it differs
                    // from the remembered value. This avoids rewriting the node on every
                    // recomposition.
                    if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
                        impl.updateRememberedValue(compoundKeyHash)
                        impl.apply(compoundKeyHash, setCompositeKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    AnchoredGroupPath.set_impl(impl, modifier1, setModifier)
                    val instance = RowScopeInstance.INSTANCE
                    val z = frequent
                    // The leading tile shows FRECUENTE for frequent visitors and VISITA otherwise.
                    MesonKt.CategoryTile(if (z) Categoria.FRECUENTE else Categoria.VISITA, null, impl, 0)
                    // A weight of 1 with fill on makes the text column take all width left after
                    // the tile and the trailing slot.
                    val modifier2 = instance.weight(1.0f, true)
                    val xs = GuardSpace.xs
                    // The inner column stacks the name line above the document line, with xs
                    // between them, aligned to the start.
                    val policy1 = ColumnKt.columnMeasurePolicy(Arrangement.spacedBy_0680j_4(xs), Alignment.Start, impl, 6)
                    val compoundKeyHash1 = impl.compoundKeyHash
                    val map1 = impl.currentCompositionLocalScope()
                    val modifier3 = Modifier_jvmKt.materializeModifier(impl, modifier2)
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    AnchoredGroupPath.set_impl(impl, policy1, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(impl, map1, setCompositionLocals)
                    if (impl.inserting || impl.rememberedValue() != compoundKeyHash1) {
                        impl.updateRememberedValue(compoundKeyHash1)
                        impl.apply(compoundKeyHash1, setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(impl, modifier3, setModifier)
                    // This replace group always closes at the end(false) after the if block, so
                    // the group structure stays balanced whether or not a name exists.
                    impl.startReplaceGroup(1207626321)
                    val s = name as String?
                    if (s != null) {
                        val sm = GuardSpace.sm
                        // The name line is its own row, so the name and the optional badge sit
                        // side by side with sm spacing.
                        val policy2 = RowKt.rowMeasurePolicy(Arrangement.spacedBy_0680j_4(sm), vertical, impl, 54)
                        val compoundKeyHash2 = impl.compoundKeyHash
                        val map2 = impl.currentCompositionLocalScope()
                        val modifier4 = Modifier_jvmKt.materializeModifier(impl, companion)
                        impl.startReusableNode()
                        if (impl.inserting) {
                            impl.createNode(constructor)
                        } else {
                            impl.useNode()
                        }
                        AnchoredGroupPath.set_impl(impl, policy2, setMeasurePolicy)
                        AnchoredGroupPath.set_impl(impl, map2, setCompositionLocals)
                        if (impl.inserting || impl.rememberedValue() != compoundKeyHash2) {
                            impl.updateRememberedValue(compoundKeyHash2)
                            impl.apply(compoundKeyHash2, setCompositeKeyHash)
                        }
                        AnchoredGroupPath.set_impl(impl, modifier4, setModifier)
                        val local = TypographyKt.LocalTypography
                        val titleMedium = (impl.consume(local) as Typography).titleMedium
                        // The name takes a weight without fill. It can shrink to make room for the
                        // badge but does not push the badge out of the row.
                        TextKt.Text__4IGK_g(
                            s, instance.weight(1.0f, false), 0L, 0L, null, null, 0L, null, null, 0L,
                            2, false, 1, 0, null, titleMedium, impl, 0, 3120, 55292
                        )
                        // This nested group holds the optional badge. It is closed before
                        // end(true) closes the name row node.
                        impl.startReplaceGroup(1383492262)
                        // The badge only appears for frequent visitors who also have a name,
                        // because this code runs only when the name is not null.
                        if (z) {
                            val colors = DutyBandKt.colors(Tone.Warn, impl)
                            val labelMedium = (impl.consume(local) as Typography).labelMedium
                            // The badge is clipped to a circle, filled with the warning tone's
                            // container color, and padded sm horizontally and xs vertically.
                            val modifier5 = ClipKt.clip(companion, RoundedCornerShapeKt.CircleShape)
                            val rectangleShape = ColorKt.RectangleShape
                            TextKt.Text__4IGK_g(
                                "Frecuente",
                                OffsetKt.padding_VpY3zN4(
                                    ImageKt.background_bw27NRU(modifier5, colors.container, rectangleShape),
                                    sm, xs
                                ),
                                colors.onContainer, 0L, null, null, 0L, null, null, 0L, 0,
                                false, 0, 0, null, labelMedium, impl, 6, 0, 65528
                            )
                        }
                        impl.end(false)
                        impl.end(true)
                    }
                    // This closes the replace group opened before the name check, on both the null
                    // and non-null paths.
                    impl.end(false)
                    val bodyMedium: TextStyle
                    // With a name, the document is secondary text in bodyMedium. Without one, the
                    // document becomes the headline in titleMedium. Each case uses its own group
                    // key, so switching between them replaces the group instead of patching it.
                    if (s != null) {
                        impl.startReplaceGroup(1207651803)
                        bodyMedium = (impl.consume(TypographyKt.LocalTypography) as Typography).bodyMedium
                    } else {
                        impl.startReplaceGroup(1207653116)
                        bodyMedium = (impl.consume(TypographyKt.LocalTypography) as Typography).titleMedium
                    }
                    impl.end(false)
                    val scheme = this.scheme
                    // The color follows the same rule as the style: onSurfaceVariant under a name,
                    // onSurface when the document stands alone.
                    val color = if (s != null) scheme.onSurfaceVariant else scheme.onSurface
                    // A null document becomes an empty string, so the text node is always emitted.
                    TextKt.Text__4IGK_g(
                        (document as String?).orEmpty(), null, color, 0L, null, null, 0L, null, null, 0L, 0, false,
                        0, 0, null, bodyMedium, impl, 0, 0, 65530
                    )
                    // This closes the inner column node, which was opened with the weighted
                    // modifier.
                    impl.end(true)
                    // With an edit handler, the trailing slot is an icon button. Without one, it
                    // is a spacer of width lg, so the row still has a right margin even though its
                    // end padding is zero.
                    val function = onEditName
                    if (function != null) {
                        impl.startReplaceGroup(-1528278014)
                        val modifier4 = SizeKt.size_3ABfNKs(companion, GuardSize.touch)
                        // The semantics block has no keys. It is built once, on first composition,
                        // when the slot holds Composer.Empty, and reused afterwards.
                        impl.startReplaceGroup(1849434622)
                        var remembered = impl.rememberedValue()
                        if (remembered === Composer.Empty) {
                            remembered = `VisitFormKt$$ExternalSyntheticLambda8`(16)
                            impl.updateRememberedValue(remembered)
                        }
                        @Suppress("UNCHECKED_CAST")
                        val semanticsBlock = remembered as Function1<SemanticsPropertyReceiver, Unit>
                        impl.end(false)
                        // The button is GuardSize.touch square and calls the handler directly. Its
                        // content lambda is kept across recompositions under a fixed key and
                        // receives the scheme.
                        ButtonKt.IconButton(
                            function, SemanticsModifierKt.semantics(modifier4, false, semanticsBlock),
                            false, null,
                            ThreadMap_jvmKt.rememberComposableLambda(
                                1840953331,
                                `VisitFormKt$VisitorCard$1$1$3`(scheme, 0), impl
                            ),
                            impl, 196608, 28
                        )
                        impl.end(false)
                    } else {
                        // Each trailing option uses its own group key, so the composer treats
                        // button and spacer as different content when the handler appears or
                        // disappears.
                        impl.startReplaceGroup(-1527988350)
                        OffsetKt.Spacer(impl, SizeKt.width_3ABfNKs(lg))
                        impl.end(false)
                    }
                    // This closes the outer row node opened at the start of mode 0.
                    impl.end(true)
                }
                return Unit
            }
            else -> {
                // Any classId other than 0 lands here and is treated as a protocol card.
                val impl = composer as ComposerImpl
                if (((changed as Number).toInt() and 3) == 2 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    val companion = Modifier.Companion
                    val top = Arrangement.Top
                    val horizontal = Alignment.Start
                    // The outer column holds the clickable header row and, below it, the optional
                    // list of steps. It has no spacing of its own.
                    val policy = ColumnKt.columnMeasurePolicy(top, horizontal, impl, 0)
                    val compoundKeyHash = impl.compoundKeyHash
                    val map = impl.currentCompositionLocalScope()
                    val modifier = Modifier_jvmKt.materializeModifier(impl, companion)
                    val constructor = ComposeUiNode.Constructor
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(impl, policy, setMeasurePolicy)
                    val setCompositionLocals = ComposeUiNode.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(impl, map, setCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
                        impl.updateRememberedValue(compoundKeyHash)
                        impl.apply(compoundKeyHash, setCompositeKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    AnchoredGroupPath.set_impl(impl, modifier, setModifier)
                    // The header fills the width, is at least GuardSize.touch tall and calls
                    // onEditName when tapped. The non-null assertion relies on the mode 1
                    // constructor, which always supplies a handler.
                    val modifier1 = ImageKt.`clickable_XHw0xAI$default`(
                        SizeKt.heightIn_VpY3zN4(SizeKt.fillMaxWidth(companion, 1.0f), GuardSize.touch, Float.NaN),
                        false, null, Role(0), onEditName!!, 3
                    )
                    impl.startReplaceGroup(5004770)
                    val z = frequent
                    // This semantics block captures the expanded flag. It is rebuilt whenever that
                    // flag changes, and otherwise reused from the slot.
                    val changedExpanded = impl.changed(z)
                    var remembered = impl.rememberedValue()
                    if (changedExpanded || remembered === Composer.Empty) {
                        remembered = `MesonKt$$ExternalSyntheticLambda6`(2, z)
                        impl.updateRememberedValue(remembered)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val semanticsBlock = remembered as Function1<SemanticsPropertyReceiver, Unit>
                    impl.end(false)
                    val modifier2 = SemanticsModifierKt.semantics(modifier1, false, semanticsBlock)
                    val lg = GuardSpace.lg
                    val md = GuardSpace.md
                    // Padding is applied after the semantics and click modifiers, so the padded
                    // area is still inside the tappable region.
                    val modifier3 = OffsetKt.padding_VpY3zN4(modifier2, lg, md)
                    val vertical = Alignment.CenterVertically
                    // The header row spaces the warning tile, the text column and the chevron by
                    // md, and centres them vertically.
                    val policy1 = RowKt.rowMeasurePolicy(Arrangement.spacedBy_0680j_4(md), vertical, impl, 54)
                    val compoundKeyHash1 = impl.compoundKeyHash
                    val map1 = impl.currentCompositionLocalScope()
                    val modifier4 = Modifier_jvmKt.materializeModifier(impl, modifier3)
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    AnchoredGroupPath.set_impl(impl, policy1, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(impl, map1, setCompositionLocals)
                    if (impl.inserting || impl.rememberedValue() != compoundKeyHash1) {
                        impl.updateRememberedValue(compoundKeyHash1)
                        impl.apply(compoundKeyHash1, setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(impl, modifier4, setModifier)
                    // The warning tile is a square of GuardSize.iconButton. It is clipped to
                    // GuardTileShape and then filled, so the fill follows that shape.
                    val modifier5 = ClipKt.clip(SizeKt.size_3ABfNKs(companion, GuardSize.iconButton), GuardThemeKt.GuardTileShape)
                    // In this mode the document field holds GuardStatusColors, and this cast fails
                    // if anything else is stored there.
                    val colors = document as GuardStatusColors
                    val modifier6 = ImageKt.background_bw27NRU(modifier5, colors.warnContainer, ColorKt.RectangleShape)
                    // The box centres its single child, the warning icon.
                    val policy2 = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                    val compoundKeyHash2 = impl.compoundKeyHash
                    val map2 = impl.currentCompositionLocalScope()
                    val modifier7 = Modifier_jvmKt.materializeModifier(impl, modifier6)
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    AnchoredGroupPath.set_impl(impl, policy2, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(impl, map2, setCompositionLocals)
                    if (impl.inserting || impl.rememberedValue() != compoundKeyHash2) {
                        impl.updateRememberedValue(compoundKeyHash2)
                        impl.apply(compoundKeyHash2, setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(impl, modifier7, setModifier)
                    val painter = PainterResources_androidKt.painterResource(R.drawable.ic_warning_filled, 0, impl)
                    val icon = GuardSize.icon
                    // The icon is drawn at GuardSize.icon and tinted with onWarnContainer, so it
                    // contrasts with the tile's warnContainer fill.
                    IconKt.Icon_ww6aTOc(painter, null, SizeKt.size_3ABfNKs(companion, icon), colors.onWarnContainer, impl, 432, 0)
                    // This closes the warning tile box before the text column starts.
                    impl.end(true)
                    // Inlined weight(1f) argument check.
                    if (!(1.0f > 0.0)) {
                        val message = "invalid weight ${1.0f}; must be greater than zero"
                        throw IllegalArgumentException(message)
                    }
                    // The weight is capped at Float.MAX_VALUE. With 1f it stays 1f, so the text
                    // column fills the width between the tile and the chevron.
                    val element = LayoutWeightElement(if (!(1.0f > Float.MAX_VALUE)) 1.0f else Float.MAX_VALUE, true)
                    val policy3 = ColumnKt.columnMeasurePolicy(top, horizontal, impl, 0)
                    val compoundKeyHash3 = impl.compoundKeyHash
                    val map3 = impl.currentCompositionLocalScope()
                    val modifier8 = Modifier_jvmKt.materializeModifier(impl, element)
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    AnchoredGroupPath.set_impl(impl, policy3, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(impl, map3, setCompositionLocals)
                    if (impl.inserting || impl.rememberedValue() != compoundKeyHash3) {
                        impl.updateRememberedValue(compoundKeyHash3)
                        impl.apply(compoundKeyHash3, setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(impl, modifier8, setModifier)
                    // The name field holds the Protocolo in this mode. Its title is shown in
                    // semibold titleMedium.
                    val protocolo = name as Protocolo
                    val title = protocolo.title
                    val local = TypographyKt.LocalTypography
                    val titleMedium = (impl.consume(local) as Typography).titleMedium
                    TextKt.Text__4IGK_g(
                        title, null, 0L, 0L, null, FontWeight.SemiBold, 0L, null, null, 0L, 0,
                        false, 0, 0, null, titleMedium, impl, 196608, 0, 65502
                    )
                    // The step-count subtitle sits in its own replace group, which closes whether
                    // or not it is drawn.
                    impl.startReplaceGroup(-2006213571)
                    val steps = protocolo.steps
                    val empty = steps.isEmpty()
                    val scheme = this.scheme
                    if (!empty) {
                        val size = steps.size
                        // One step reads "1 paso" and three read "3 pasos". An empty list shows no
                        // subtitle at all.
                        val s = if (size == 1) "1 paso" else "$size pasos"
                        val bodyMedium = (impl.consume(local) as Typography).bodyMedium
                        TextKt.Text__4IGK_g(
                            s, null, scheme.onSurfaceVariant, 0L, null, null, 0L, null, null, 0L, 0,
                            false, 0, 0, null, bodyMedium, impl, 0, 0, 65530
                        )
                    }
                    impl.end(false)
                    // This closes the text column, so the chevron that follows is the header row's
                    // last child.
                    impl.end(true)
                    // Chevron points down while the card is expanded.
                    IconKt.Icon_ww6aTOc(
                        PainterResources_androidKt.painterResource(R.drawable.ic_chevron_right, 0, impl), null,
                        ClipKt.rotate(SizeKt.size_3ABfNKs(companion, icon), if (z) 90.0f else 0.0f),
                        scheme.onSurfaceVariant, impl, 48, 0
                    )
                    // This closes the header row. The steps block below is a sibling of the header
                    // inside the outer column.
                    impl.end(true)
                    impl.startReplaceGroup(754808781)
                    // The steps only appear while the card is expanded and has at least one step.
                    // A card expanded with no steps shows just the header.
                    if (z && !steps.isEmpty()) {
                        // The mask 2 leaves the top padding at its default. The list gets lg on
                        // the start, end and bottom, and sits directly under the header's own
                        // padding.
                        val modifier9 = OffsetKt.`padding_qDBjuR0$default`(companion, lg, 0.0f, lg, lg, 2)
                        // The steps stack with md between them, aligned to the start.
                        val policy4 = ColumnKt.columnMeasurePolicy(Arrangement.spacedBy_0680j_4(md), horizontal, impl, 6)
                        val compoundKeyHash4 = impl.compoundKeyHash
                        val map4 = impl.currentCompositionLocalScope()
                        val modifier10 = Modifier_jvmKt.materializeModifier(impl, modifier9)
                        impl.startReusableNode()
                        if (impl.inserting) {
                            impl.createNode(constructor)
                        } else {
                            impl.useNode()
                        }
                        AnchoredGroupPath.set_impl(impl, policy4, setMeasurePolicy)
                        AnchoredGroupPath.set_impl(impl, map4, setCompositionLocals)
                        if (impl.inserting || impl.rememberedValue() != compoundKeyHash4) {
                            impl.updateRememberedValue(compoundKeyHash4)
                            impl.apply(compoundKeyHash4, setCompositeKeyHash)
                        }
                        AnchoredGroupPath.set_impl(impl, modifier10, setModifier)
                        // The loop sits in its own replace group, so a change in the number of
                        // steps stays inside this group.
                        impl.startReplaceGroup(78999977)
                        // Steps are numbered from 1.
                        steps.forEachIndexed { index, step ->
                            ConsignaRouteKt.StepLine(index + 1, 0, impl, step)
                        }
                        impl.end(false)
                        // This closes the step column node, inside the expanded-only branch.
                        impl.end(true)
                    }
                    // This closes the expanded-list group on both paths, then the outer column
                    // node, which ends the card.
                    impl.end(false)
                    impl.end(true)
                }
                return Unit
            }
        }
    }
}
