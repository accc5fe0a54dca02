/*
 * Draws one of several small Compose fragments, chosen by an integer tag, through a function that
 * takes a composer and change flags. Each instance carries the tag and two untyped values whose
 * meaning depends on the branch, such as a state holder, a callback, a list, a bitmap or a model.
 * invoke casts both values to the types its branch needs, so a tag paired with the wrong values
 * throws during composition. Branches that emit layout nodes follow one fixed sequence: start the
 * node, create or reuse it, set the measure policy, the locals, the key hash and the modifier,
 * then end it. Callbacks are cached in the composer's slot table and are rebuilt only when their
 * inputs report a change.
 */
package com.ralbedor.guard.n1.ui

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedTextFieldKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.TestTagKt
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.text.TextStyle
import androidx.startup.StartupException

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.dictation.DictationController
import com.ralbedor.guard.n1.map.RoundMapModel
import com.ralbedor.guard.n1.scan.DocumentCameraRequest
import com.ralbedor.guard.n1.threads.ThreadSummaryUi
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.simple.ChatControlsKt
import com.ralbedor.guard.n1.ui.simple.MensajesRouteKt
import com.ralbedor.guard.n1.ui.simple.RondaRouteKt
import com.ralbedor.guard.n1.ui.simple.RoundMapUi
import com.ralbedor.guard.n1.ui.simple.SettingsActions
import com.ralbedor.guard.n1.ui.simple.SosHoldKt
import com.ralbedor.guard.n1.ui.simple.TurnoEvento
import com.ralbedor.guard.n1.ui.simple.TurnoTimelineKt

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.ArrayList

/**
 * Acts as a composable lambda: the composer passes itself and its change flags to invoke, and the
 * tag in classId decides which fragment is drawn.
 */
class TimelineListContent : Function2<Any?, Any?, Any?> {
    /**
     * Selects the branch in invoke. Values 0 to 11 each have their own branch, and any other
     * value, negative ones included, falls through to the timeline list.
     */
    val classId: Int
    /**
     * Holds a different kind of value in each branch: a MutableState in branches 0, 4, 5, 7 and
     * 11, a DocumentCameraRequest in 1, a test tag String in 2, a callback in 3, the NoticeBlock
     * to leave out in 6, a ThreadActions in 8, a column scope in 9, a RoundMapUi in 10 and a
     * ColorScheme for the else branch.
     */
    val openDelegate: Any?
    val shown: Any?

    constructor(classId: Int, state: MutableState<*>, shown: Any?) {
        // Both constructors store the same three fields. This one only narrows the second argument
        // to MutableState at the call site, and the fields get no other checks.
        this.classId = classId
        this.openDelegate = state
        this.shown = shown
    }

    /**
     * Takes the values in the order tag, shown, openDelegate. This differs from the first
     * constructor, whose second argument goes to openDelegate, so callers must not swap the
     * arguments.
     */
    constructor(classId: Int, shown: Any?, openDelegate: Any?) {
        this.classId = classId
        this.shown = shown
        this.openDelegate = openDelegate
    }

    /**
     * Returns Unit in every branch. The changed argument must be a Number and composer must be a
     * ComposerImpl, or the first cast throws.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        val instance = BoxScopeInstance
        val shape = RectangleShape
        // Composer.Empty is the marker the slot table returns when nothing has been remembered
        // yet. Every caching block below compares rememberedValue against it to decide whether to
        // build a callback for the first time.
        val policy = Composer.Empty
        val companion = Modifier
        val unit = Unit
        // Each branch opens with the same skip test, so a fragment whose inputs are unchanged
        // keeps its earlier output and does no work.
        when (classId) {
            0 -> {
                val composerImpl = composer as ComposerImpl
                // The low two bits of changed equal to 2 mean the caller saw no change. Together
                // with skipping, this lets the whole group be skipped, and skipToGroupEnd keeps
                // the slot table aligned.
                if (((changed as Number).toInt() and 3) == 2 && composerImpl.skipping) {
                    composerImpl.skipToGroupEnd()
                } else {
                    // Used twice: for the black backdrop box and again for the image itself, so
                    // both fill the whole screen.
                    val element = SizeKt.FillWholeMaxSize
                    val modifier = TestTagKt.testTag(
                        ImageKt.background_bw27NRU(element, Color.Black, shape),
                        "photo-viewer"
                    )
                    // Centred box, with propagation of minimum constraints turned off, so children
                    // size themselves within the full-size box.
                    val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                    val compoundKeyHash = composerImpl.compoundKeyHash
                    val map = composerImpl.currentCompositionLocalScope()
                    val materialized = Modifier_jvmKt.materializeModifier(composerImpl, modifier)
                    val nodeFactory = ComposeUiNode.Constructor
                    // startReusableNode has to come before createNode or useNode, and it is
                    // balanced by the end(true) near the end of this branch.
                    composerImpl.startReusableNode()
                    // A node is created only on the first composition. On recomposition the
                    // existing node is reused and only its properties are updated below.
                    if (composerImpl.inserting) {
                        composerImpl.createNode(nodeFactory)
                    } else {
                        composerImpl.useNode()
                    }
                    AnchoredGroupPath.set_impl(composerImpl, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composerImpl, map, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written only when the node is new or the stored hash
                    // differs. This avoids a redundant write on every recomposition.
                    if (composerImpl.inserting || composerImpl.rememberedValue() != compoundKeyHash) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(compoundKeyHash, composerImpl, compoundKeyHash, setKeyHash)
                    }
                    // The modifier is applied last, after policy, locals and hash are in place,
                    // and it carries the black background and the photo-viewer test tag.
                    AnchoredGroupPath.set_impl(composerImpl, materialized, ComposeUiNode.SetModifier)
                    val contentScale = ContentScale.Fit
                    // The shown value must be an AndroidImageBitmap here. It is drawn with Fit
                    // scaling, so the whole photo stays visible inside the black box.
                    ImageKt.Image_5h_nEew(shown as AndroidImageBitmap, "Foto", element, contentScale, composerImpl, 25008)
                    composerImpl.startReplaceGroup(5004770)
                    val state = openDelegate as MutableState<*>
                    val changedState = composerImpl.changed(state)
                    var remembered = composerImpl.rememberedValue()
                    // The close callback is rebuilt only when the state object reports a change or
                    // nothing is cached yet. Otherwise the same lambda instance is passed again,
                    // which lets RoundAction skip.
                    if (changedState || remembered == policy) {
                        remembered = `VisitFormKt$$ExternalSyntheticLambda1`(state, 25)
                        composerImpl.updateRememberedValue(remembered)
                    }
                    val function = remembered as () -> Unit
                    // Closes the replace group opened for the cached callback. Each
                    // startReplaceGroup here is paired with one end(false).
                    composerImpl.end(false)
                    // Close button pinned to the top-end corner of the box with 16 units of
                    // padding. Its callback is the cached lambda built from the state above.
                    ChatControlsKt.RoundAction(
                        R.drawable.ic_close, "Cerrar foto", "photo-viewer-close", function,
                        OffsetKt.padding_3ABfNKs(instance.align(companion, Alignment.TopEnd), 16),
                        false, false, composerImpl, 432, 96
                    )
                    // Ends the box node started by startReusableNode. Leaving this out would leave
                    // the composer inside the node.
                    composerImpl.end(true)
                }
                return unit
            }
            1 -> {
                val composerImpl = composer as ComposerImpl
                if (((changed as Number).toInt() and 3) == 2 && composerImpl.skipping) {
                    composerImpl.skipToGroupEnd()
                } else {
                    // Reads the SOS handle from the composition local and takes the current value
                    // of its state as a nullable callback. When it is null, no SOS dot is drawn.
                    val value = (composerImpl.consume(SosEverywhereKt.LocalSosHandle) as SosHandle)
                        .openDelegate.value as (() -> Unit)?
                    val element = SizeKt.FillWholeMaxSize
                    // Top-start alignment places the wrapped content in the corner, while the SOS
                    // dot below overrides this with its own BottomEnd alignment.
                    val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    val compoundKeyHash = composerImpl.compoundKeyHash
                    val map = composerImpl.currentCompositionLocalScope()
                    val modifier = Modifier_jvmKt.materializeModifier(composerImpl, element)
                    val nodeFactory = ComposeUiNode.Constructor
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(nodeFactory)
                    } else {
                        composerImpl.useNode()
                    }
                    AnchoredGroupPath.set_impl(composerImpl, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composerImpl, map, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (composerImpl.inserting || composerImpl.rememberedValue() != compoundKeyHash) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(compoundKeyHash, composerImpl, compoundKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composerImpl, modifier, ComposeUiNode.SetModifier)
                    val integer = 0
                    (shown as ComposableLambdaImpl).invoke(composerImpl, integer)
                    // This replace group surrounds the optional dot so the slot table has a stable
                    // place for it whether or not value is null.
                    composerImpl.startReplaceGroup(-1448692011)
                    if (value != null) {
                        composerImpl.startReplaceGroup(-1633490746)
                        val request = openDelegate as DocumentCameraRequest
                        // Both the camera request and the SOS callback feed the cached lambda, so
                        // a change in either rebuilds it. For example, a new callback after a
                        // handle update yields a fresh lambda.
                        val invalid = composerImpl.changed(request) or composerImpl.changed(value)
                        var remembered = composerImpl.rememberedValue()
                        if (invalid || remembered == policy) {
                            remembered = `SosPanelKt$$ExternalSyntheticLambda8`(7, request, value)
                            composerImpl.updateRememberedValue(remembered)
                        }
                        val function = remembered as () -> Unit
                        composerImpl.end(false)
                        // Drawn at the bottom-end corner of the full-size box, inset by
                        // SosFabMargin.
                        SosHoldKt.SosDot(
                            function,
                            OffsetKt.padding_3ABfNKs(
                                instance.align(companion, Alignment.BottomEnd),
                                SosHoldKt.SosFabMargin
                            ),
                            composerImpl, 0, 0
                        )
                    }
                    composerImpl.end(false)
                    composerImpl.end(true)
                }
                return unit
            }
            2 -> {
                val composerImpl = composer as ComposerImpl
                if (((changed as Number).toInt() and 3) == 2 && composerImpl.skipping) {
                    composerImpl.skipToGroupEnd()
                } else {
                    // The test tag comes from openDelegate as a String. A non-String value throws
                    // at this cast.
                    val modifier = TestTagKt.testTag(companion, openDelegate as String)
                    // The shown value must be a DictationController, and it is handed to the
                    // microphone control as is.
                    DutyBandKt.DictationMic(shown as DictationController, modifier, composerImpl, 8)
                }
                return unit
            }
            3 -> {
                val composerImpl = composer as ComposerImpl
                if (((changed as Number).toInt() and 3) == 2 && composerImpl.skipping) {
                    composerImpl.skipToGroupEnd()
                } else {
                    // The button label is the accept text of the GpsAskText in shown, and the
                    // click runs the callback held in openDelegate. No caching is needed because
                    // that callback arrives ready-made.
                    DutyBandKt.PrimaryButton(
                        (shown as GpsAskText).accept, true, openDelegate as () -> Unit, null, false, null,
                        composerImpl, 48, 56
                    )
                }
                return unit
            }
            4 -> {
                val composerImpl = composer as ComposerImpl
                if (((changed as Number).toInt() and 3) == 2 && composerImpl.skipping) {
                    composerImpl.skipToGroupEnd()
                } else {
                    // Reused for the image inside the weighted box, so the image fills whatever
                    // space that box gets.
                    val element = SizeKt.FillWholeMaxSize
                    val modifier = OffsetKt.padding_3ABfNKs(
                        ImageKt.background_bw27NRU(element, Color.Black, shape),
                        GuardSpace.lg
                    )
                    val overflow = Arrangement.Start
                    // The column spaces its children by GuardSpace.md and lays them out from the
                    // top, start-aligned.
                    val columnPolicy: ColumnMeasurePolicy = ColumnKt.columnMeasurePolicy(
                        Arrangement.spacedBy_0680j_4(GuardSpace.md),
                        Alignment.Start, composerImpl, 6
                    )
                    val compoundKeyHash = composerImpl.compoundKeyHash
                    val map = composerImpl.currentCompositionLocalScope()
                    val materialized = Modifier_jvmKt.materializeModifier(composerImpl, modifier)
                    val nodeFactory = ComposeUiNode.Constructor
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(nodeFactory)
                    } else {
                        composerImpl.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(composerImpl, columnPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(composerImpl, map, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (composerImpl.inserting || composerImpl.rememberedValue() != compoundKeyHash) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(compoundKeyHash, composerImpl, compoundKeyHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    AnchoredGroupPath.set_impl(composerImpl, materialized, setModifier)
                    // A layout weight must be greater than zero; the constant 1.0 used here passes
                    // this check.
                    if (!(1.0f > 0.0)) {
                        throw IllegalArgumentException("invalid weight 1.0; must be greater than zero")
                    }
                    // The fill flag true, together with weight 1, makes the box take all vertical
                    // space left after the button. The image area therefore grows and the Volver
                    // button stays at the bottom.
                    val weighted = SizeKt.fillMaxWidth(LayoutWeightElement(1.0f, true), 1.0f)
                    val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                    val boxKeyHash = composerImpl.compoundKeyHash
                    val boxMap = composerImpl.currentCompositionLocalScope()
                    val boxMaterialized = Modifier_jvmKt.materializeModifier(composerImpl, weighted)
                    // Starts a second node nested inside the column node. The inner end(true) at
                    // the end of this block closes it before the button is added to the column.
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(nodeFactory)
                    } else {
                        composerImpl.useNode()
                    }
                    AnchoredGroupPath.set_impl(composerImpl, boxPolicy, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(composerImpl, boxMap, setLocals)
                    if (composerImpl.inserting || composerImpl.rememberedValue() != boxKeyHash) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(boxKeyHash, composerImpl, boxKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composerImpl, boxMaterialized, setModifier)
                    // The bitmap is read from the state on each composition, so the image shows up
                    // once the state changes from null to a bitmap.
                    val value = (openDelegate as MutableState<*>).value as AndroidImageBitmap?
                    composerImpl.startReplaceGroup(-248804964)
                    // When the state holds no bitmap yet, the box stays empty but still keeps its
                    // weighted space.
                    if (value != null) {
                        ImageKt.Image_5h_nEew(value, null, element, ContentScale.Fit, composerImpl, 25008)
                    }
                    composerImpl.end(false)
                    composerImpl.end(true)
                    val fullWidth = SizeKt.fillMaxWidth(companion, 1.0f)
                    // Full-width back button whose click runs the callback in shown.
                    DutyBandKt.SecondaryButton("Volver", true, shown as () -> Unit, fullWidth, null, composerImpl, 3126, 16)
                    // Closes the outer column node. The order is box end, then button, then column
                    // end, and this keeps the button inside the column.
                    composerImpl.end(true)
                }
                return unit
            }
            5 -> {
                val composerImpl = composer as ComposerImpl
                if (((changed as Number).toInt() and 3) == 2 && composerImpl.skipping) {
                    composerImpl.skipToGroupEnd()
                } else {
                    val measurePolicy: ColumnMeasurePolicy = ColumnKt.columnMeasurePolicy(
                        Arrangement.spacedBy_0680j_4(12),
                        Alignment.Start, composerImpl, 6
                    )
                    val compoundKeyHash = composerImpl.compoundKeyHash
                    val map = composerImpl.currentCompositionLocalScope()
                    val modifier = Modifier_jvmKt.materializeModifier(composerImpl, companion)
                    val nodeFactory = ComposeUiNode.Constructor
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(nodeFactory)
                    } else {
                        composerImpl.useNode()
                    }
                    AnchoredGroupPath.set_impl(composerImpl, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composerImpl, map, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (composerImpl.inserting || composerImpl.rememberedValue() != compoundKeyHash) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(compoundKeyHash, composerImpl, compoundKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composerImpl, modifier, ComposeUiNode.SetModifier)
                    // Only the ordinal of the prompt kind is used. 0 picks the question title, 1
                    // picks the missing-location title, and any other ordinal throws
                    // StartupException before anything else is drawn.
                    val ordinal = (shown as ReasonPrompt).kind.ordinal
                    val title: String
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            throw StartupException(false)
                        }
                        title = "Sin ubicaci\u00f3n: escribe el motivo"
                    } else {
                        title = "\u00bfPor qu\u00e9 no pudiste?"
                    }
                    TextKt.Text__4IGK_g(
                        title, null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                        composerImpl, 0, 0, 131070
                    )
                    val state = openDelegate as MutableState<*>
                    // The text field is controlled: its value is read from the state on every
                    // composition, and it changes only when the callback writes back to that
                    // state.
                    val value = state.value as String
                    val fullWidth = SizeKt.fillMaxWidth(companion, 1.0f)
                    composerImpl.startReplaceGroup(5004770)
                    val changedState = composerImpl.changed(state)
                    var remembered = composerImpl.rememberedValue()
                    // The edit callback depends only on the state object, so it is built once per
                    // state and reused while the user types.
                    if (changedState || remembered == policy) {
                        remembered = `SosPanelKt$$ExternalSyntheticLambda6`(state, 15)
                        composerImpl.updateRememberedValue(remembered)
                    }
                    val function = remembered as (String) -> Unit
                    composerImpl.end(false)
                    // Fills the width of the column. Its label comes from a shared composable
                    // singleton rather than being built here.
                    OutlinedTextFieldKt.OutlinedTextField(
                        value, function, fullWidth, false, false, null,
                        `ComposableSingletons$PatrolPointControlsKt`.`_lambda$_1465285306`, null, null, null, null,
                        false, null, null, null, false, 0, 0, null, null, composerImpl, 1573248, 0, 8388536
                    )
                    composerImpl.end(true)
                }
                return unit
            }
            6 -> {
                val composerImpl = composer as ComposerImpl
                if (((changed as Number).toInt() and 3) == 2 && composerImpl.skipping) {
                    composerImpl.skipToGroupEnd()
                } else {
                    val measurePolicy: ColumnMeasurePolicy = ColumnKt.columnMeasurePolicy(
                        Arrangement.spacedBy_0680j_4(8),
                        Alignment.Start, composerImpl, 6
                    )
                    val compoundKeyHash = composerImpl.compoundKeyHash
                    val map = composerImpl.currentCompositionLocalScope()
                    val modifier = Modifier_jvmKt.materializeModifier(composerImpl, companion)
                    val nodeFactory = ComposeUiNode.Constructor
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(nodeFactory)
                    } else {
                        composerImpl.useNode()
                    }
                    AnchoredGroupPath.set_impl(composerImpl, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composerImpl, map, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (composerImpl.inserting || composerImpl.rememberedValue() != compoundKeyHash) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(compoundKeyHash, composerImpl, compoundKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composerImpl, modifier, ComposeUiNode.SetModifier)
                    composerImpl.startReplaceGroup(-285781897)
                    // Collects the blocks to show into a new list, so the original list in shown
                    // is left unchanged.
                    val list = ArrayList<NoticeBlock>()
                    val iterator = (shown as List<*>).iterator()
                    // Skips the excluded block by identity, not by equality
                    while (iterator.hasNext()) {
                        val item = iterator.next()
                        // Identity comparison means only the exact instance in openDelegate is
                        // dropped; an equal but different block is still shown. For example, with
                        // blocks A, B, C and B excluded, A and C are drawn, and a null
                        // openDelegate keeps all three.
                        if ((item as NoticeBlock) !== (openDelegate as NoticeBlock?)) {
                            list.add(item)
                        }
                    }
                    for (block in list) {
                        val text = block.text
                        val heading = block.heading
                        val titleSmall: TextStyle
                        // Headings use the titleSmall style from the theme and other blocks use
                        // bodyMedium, each read inside its own replace group so the two paths keep
                        // separate slots.
                        if (heading) {
                            composerImpl.startReplaceGroup(-1837565600)
                            titleSmall = (composerImpl.consume(TypographyKt.LocalTypography) as Typography).titleSmall
                        } else {
                            composerImpl.startReplaceGroup(-1837564288)
                            titleSmall = (composerImpl.consume(TypographyKt.LocalTypography) as Typography).bodyMedium
                        }
                        composerImpl.end(false)
                        composerImpl.startReplaceGroup(-285774343)
                        val textModifier: Modifier
                        // Only headings get a semantics modifier. Its lambda takes no inputs, so
                        // it is created once and served from the cache after that.
                        if (heading) {
                            composerImpl.startReplaceGroup(1849434622)
                            var remembered = composerImpl.rememberedValue()
                            if (remembered == policy) {
                                remembered = `SosPanelKt$$ExternalSyntheticLambda3`(15)
                                composerImpl.updateRememberedValue(remembered)
                            }
                            val function = remembered as (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit
                            composerImpl.end(false)
                            textModifier = SemanticsModifierKt.semantics(companion, false, function)
                        } else {
                            textModifier = companion
                        }
                        composerImpl.end(false)
                        // The chosen style goes in as the text style and the modifier from above
                        // is applied. For a heading both differ from a body block; for body text
                        // the plain Modifier is used.
                        TextKt.Text__4IGK_g(
                            text, textModifier, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                            null, titleSmall, composerImpl, 0, 0, 65532
                        )
                    }
                    composerImpl.end(false)
                    composerImpl.end(true)
                }
                return unit
            }
            7 -> {
                val composerImpl = composer as ComposerImpl
                if (((changed as Number).toInt() and 3) == 2 && composerImpl.skipping) {
                    composerImpl.skipToGroupEnd()
                } else {
                    composerImpl.startReplaceGroup(-1633490746)
                    val state = openDelegate as MutableState<*>
                    val changedState = composerImpl.changed(state)
                    val secondState = shown as MutableState<*>
                    // The cancel callback depends on both states, so it is rebuilt when either one
                    // reports a change.
                    val invalid = changedState or composerImpl.changed(secondState)
                    var remembered = composerImpl.rememberedValue()
                    if (invalid || remembered == policy) {
                        remembered = `VisitFormKt$$ExternalSyntheticLambda32`(state, secondState, 5)
                        composerImpl.updateRememberedValue(remembered)
                    }
                    val function = remembered as () -> Unit
                    composerImpl.end(false)
                    // The label is fixed, and the click runs the cached lambda built from the two
                    // states.
                    DutyBandKt.SecondaryButton("Cancelar", true, function, null, null, composerImpl, 54, 24)
                }
                return unit
            }
            8 -> {
                val composerImpl = composer as ComposerImpl
                if (((changed as Number).toInt() and 3) == 2 && composerImpl.skipping) {
                    composerImpl.skipToGroupEnd()
                } else {
                    val ui = shown as ThreadSummaryUi
                    // The button label is derived from the thread summary label by deptoButton.
                    val label = MensajesRouteKt.deptoButton(ui.label)
                    // The test tag is built from the unit id, so unit 42 gets the tag
                    // unit-thread-42.
                    val tag = "unit-thread-" + ui.ref.unitId
                    composerImpl.startReplaceGroup(-1633490746)
                    val actions = openDelegate as ThreadActions
                    // Uses changedInstance for the actions object and changed for the summary. A
                    // new ThreadActions instance or a changed summary rebuilds the row's click
                    // callback.
                    val invalid = composerImpl.changedInstance(actions) or composerImpl.changed(ui)
                    var remembered = composerImpl.rememberedValue()
                    if (invalid || remembered == policy) {
                        remembered = `VisitFormKt$$ExternalSyntheticLambda35`(16, actions, ui)
                        composerImpl.updateRememberedValue(remembered)
                    }
                    val function = remembered as () -> Unit
                    composerImpl.end(false)
                    val formatter: DateTimeFormatter = DutyHomeKt.CLOCK_FORMAT
                    val id: ZoneId = ChileTime.ZONE
                    // The time shown is computed by timeOfDay from the last message instant and
                    // ChileTime.ZONE, and the unread count comes straight from the summary.
                    ChatControlsKt.ChatRow(
                        label, R.drawable.ic_home, tag, function, null,
                        DutyHomeKt.timeOfDay(ui.lastMessageAt, id), ui.unread, false, false, composerImpl, 0, 400
                    )
                }
                return unit
            }
            9 -> {
                val composerImpl = composer as ComposerImpl
                if (((changed as Number).toInt() and 3) == 2 && composerImpl.skipping) {
                    composerImpl.skipToGroupEnd()
                } else {
                    val integer = 0
                    (shown as Function3<ColumnScopeInstance, Composer, Int, Unit>)
                        .invoke(openDelegate as ColumnScopeInstance, composerImpl, integer)
                }
                return unit
            }
            10 -> {
                val composerImpl = composer as ComposerImpl
                if (((changed as Number).toInt() and 3) == 2 && composerImpl.skipping) {
                    composerImpl.skipToGroupEnd()
                } else {
                    // Passes the map model from shown and the map UI object from openDelegate. The
                    // third argument is left null and defaulted through the final flag.
                    RondaRouteKt.RoundMapSlot(shown as RoundMapModel, openDelegate as RoundMapUi, null, composerImpl, 8, 4)
                }
                return unit
            }
            11 -> {
                val composerImpl = composer as ComposerImpl
                if (((changed as Number).toInt() and 3) == 2 && composerImpl.skipping) {
                    composerImpl.skipToGroupEnd()
                } else {
                    composerImpl.startReplaceGroup(-1633490746)
                    val state = openDelegate as MutableState<*>
                    val changedState = composerImpl.changed(state)
                    val actions = shown as SettingsActions
                    // The confirm callback depends on the state and on the settings actions, and
                    // either one changing rebuilds it.
                    val invalid = changedState or composerImpl.changed(actions)
                    var remembered = composerImpl.rememberedValue()
                    if (invalid || remembered == policy) {
                        remembered = `VisitFormKt$$ExternalSyntheticLambda35`(29, state, actions)
                        composerImpl.updateRememberedValue(remembered)
                    }
                    val function = remembered as () -> Unit
                    composerImpl.end(false)
                    // Confirms logout. The test tag ajustes-cerrar-sesion-confirmar lets UI tests
                    // find this exact button.
                    DutyBandKt.PrimaryButton(
                        "S\u00ed, cerrar sesi\u00f3n", true, function,
                        TestTagKt.testTag(companion, "ajustes-cerrar-sesion-confirmar"), false, null, composerImpl,
                        3126, 48
                    )
                }
                return unit
            }
            else -> {
                val composerImpl = composer as ComposerImpl
                if (((changed as Number).toInt() and 3) == 2 && composerImpl.skipping) {
                    composerImpl.skipToGroupEnd()
                } else {
                    // Plain column with no spacing, because separation between events comes from
                    // the dividers drawn inside the loop.
                    val measurePolicy: ColumnMeasurePolicy = ColumnKt.columnMeasurePolicy(
                        Arrangement.Top,
                        Alignment.Start, composerImpl, 0
                    )
                    val compoundKeyHash = composerImpl.compoundKeyHash
                    val map = composerImpl.currentCompositionLocalScope()
                    val modifier = Modifier_jvmKt.materializeModifier(composerImpl, companion)
                    val nodeFactory = ComposeUiNode.Constructor
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(nodeFactory)
                    } else {
                        composerImpl.useNode()
                    }
                    AnchoredGroupPath.set_impl(composerImpl, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composerImpl, map, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (composerImpl.inserting || composerImpl.rememberedValue() != compoundKeyHash) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(compoundKeyHash, composerImpl, compoundKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composerImpl, modifier, ComposeUiNode.SetModifier)
                    // Replace group around the whole event loop. Each event also gets an inner
                    // group, so a changing list size keeps the slot table consistent.
                    composerImpl.startReplaceGroup(1200981855)
                    val iterator = (shown as List<*>).iterator()
                    // Counts the events so the divider can be skipped before the first one.
                    var i = 0
                    while (iterator.hasNext()) {
                        val item = iterator.next()
                        val nextIndex = i + 1
                        val evento = item as TurnoEvento
                        composerImpl.startReplaceGroup(1200983198)
                        // Divider between consecutive events only
                        if (i > 0) {
                            ButtonKt.HorizontalDivider_9IZ8Weo(
                                null, GuardSize.hairline,
                                (openDelegate as ColorScheme).outlineVariant, composerImpl, 48, 1
                            )
                        }
                        composerImpl.end(false)
                        // Each event row is drawn after its optional divider, which keeps the
                        // divider above the row it separates.
                        TurnoTimelineKt.TurnoEventoRow(evento, composerImpl, 0)
                        i = nextIndex
                    }
                    composerImpl.end(false)
                    // Closes the column node opened before the loop, after the loop's replace
                    // group has been ended.
                    composerImpl.end(true)
                }
                return unit
            }
        }
    }
}
