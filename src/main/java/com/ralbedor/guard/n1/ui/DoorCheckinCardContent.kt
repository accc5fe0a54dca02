/*
 * Draws one door check-in card and, below it, the area for deciding on it. A row holds a person
 * tile, a weighted column with the visitor's name, claimed unit and document, and the arrival
 * time; after the row, mode picks the rest: "in" shows LetInForm, "out" shows TurnAwayForm, and
 * any other value, including null, shows the let-in and reject buttons. mode and sentAsIs are
 * shared MutableStates, and each callback handed down is remembered and rebuilt only when what it
 * captures changes. Every started node is closed by end(true) and every replace group by
 * endReplaceGroup, in reverse order of opening.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.StaticProvidableCompositionLocal
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.node.ComposeUiNode
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.DoorCheckin
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.time.ChileTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Intrinsics

/**
 * checkin supplies the displayed text and the id passed to accept or reject; state and busy feed
 * the forms and whether the buttons are enabled; actions receives the final decision.
 */
class DoorCheckinCardContent(
    val checkin: DoorCheckin,
    val state: PorteriaUiState,
    val busy: Boolean,
    val mode: MutableState<String?>,
    val actions: DoorActions,
    val scheme: ColorScheme,
    val sentAsIs: MutableState<Boolean>,
) : Function3<Any?, Any?, Any?, Unit> {
    override fun invoke(arg1: Any?, arg2: Any?, arg3: Any?) {
        // arg1 is not used; the composer arrives as the second argument and the changed flags as
        // the third.
        val impl = arg2 as ComposerImpl
        val changedFlags = (arg3 as Number).toInt()
        // The mask keeps bits 0 and 4. The body is skipped only when bit 4 is set, bit 0 is clear
        // and the composer is skipping, e.g. flags 0x10 may skip, while 0x11 or 0x00 always
        // recompose.
        if ((changedFlags and 0x11) == 16 && impl.skipping) {
            impl.skipToGroupEnd()
        } else {
            val vertical = Alignment.Top
            val overflow = Arrangement.Start
            val rowSpacing = Arrangement.spacedBy(GuardSpace.md)
            val companion = Modifier.Companion
            val placeable = RowKt.rowMeasurePolicy(rowSpacing, vertical, impl, 54)
            val compoundKeyHash = impl.compoundKeyHash
            val map = impl.currentCompositionLocalScope()
            val modifierMaterialized = Modifier_jvmKt.materializeModifier(impl, companion)
            val nodeFactory = ComposeUiNode.Constructor
            // Opens the row's layout node: a fresh node is created while inserting, otherwise the
            // existing one is reused, and its measure policy, locals, key hash and modifier are
            // then set on it.
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(nodeFactory)
            } else {
                impl.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
            AnchoredGroupPath.set_impl(impl, placeable, setMeasurePolicy)
            val setLocals = ComposeUiNode.SetResolvedCompositionLocals
            AnchoredGroupPath.set_impl(impl, map, setLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written to the node only on insertion or when it differs from the
            // remembered hash, so recompositions with an unchanged hash skip that update.
            if (impl.inserting || !Intrinsics.areEqual(impl.rememberedValue(), compoundKeyHash)) {
                impl.updateRememberedValue(java.lang.Integer.valueOf(compoundKeyHash))
                impl.apply(java.lang.Integer.valueOf(compoundKeyHash), setKeyHash)
            }
            val setModifier = ComposeUiNode.SetModifier
            AnchoredGroupPath.set_impl(impl, modifierMaterialized, setModifier)
            // Leading tile with the person icon in the Warn tone, to the left of the text column.
            DutyBandKt.DoorTile(R.drawable.ic_person, Tone.Warn, impl, 48)
            val weight = 1.0f
            if (!(1.0f > 0.0)) {
                throw IllegalArgumentException(
                    ("invalid weight " + 1.0f + "; must be greater than zero").toString()
                )
            }
            // A weight of 1 with fill true makes the column take whatever row width the tile and
            // the time text leave over.
            val element =
                LayoutWeightElement(if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else weight, true)
            val columnSpacing = Arrangement.spacedBy(GuardSpace.xs)
            val horizontal = Alignment.Start
            val columnPolicy = ColumnKt.columnMeasurePolicy(columnSpacing, horizontal, impl, 6)
            val columnKeyHash = impl.compoundKeyHash
            val columnLocalMap = impl.currentCompositionLocalScope()
            val columnModifier = Modifier_jvmKt.materializeModifier(impl, element)
            // Opens the text column's node with the same create-or-reuse steps as the row.
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(nodeFactory)
            } else {
                impl.useNode()
            }
            AnchoredGroupPath.set_impl(impl, columnPolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(impl, columnLocalMap, setLocals)
            if (impl.inserting || !Intrinsics.areEqual(impl.rememberedValue(), columnKeyHash)) {
                impl.updateRememberedValue(java.lang.Integer.valueOf(columnKeyHash))
                impl.apply(java.lang.Integer.valueOf(columnKeyHash), setKeyHash)
            }
            AnchoredGroupPath.set_impl(impl, columnModifier, setModifier)
            val checkin = this.checkin
            val visitorName: String = checkin.visitorName
            // Names that are empty or whitespace only show the placeholder "Sin nombre".
            val displayName: String = if (visitorName.isBlank()) "Sin nombre" else visitorName
            val shape: StaticProvidableCompositionLocal<Typography> = TypographyKt.LocalTypography
            TextKt.Text__4IGK_g(
                displayName, null, 0L, 0L, null, null, 0L, null, null, 0L, 2, false, 2, 0, null,
                (impl.consume(shape) as Typography).headlineSmall, impl, 0, 3120, 55294
            )
            var unitLabel: String? = checkin.unitLabel
            // A blank unit label is turned into null, so the unit line is left out instead of
            // reading "Dice que va a " with nothing after it.
            if (unitLabel.isBlank()) {
                unitLabel = null
            }
            val unitGroup = 428288760
            // Conditional text sits inside its own replace group, so showing or hiding the line
            // does not shift the slots of what follows.
            impl.startReplaceGroup(unitGroup)
            if (unitLabel != null) {
                TextKt.Text__4IGK_g(
                    "Dice que va a ".plus(unitLabel),
                    null,
                    0L,
                    0L,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    2,
                    false,
                    2,
                    0,
                    null,
                    (impl.consume(shape) as Typography).bodyLarge,
                    impl,
                    0,
                    3120,
                    55294
                )
            }
            impl.endReplaceGroup()
            val docGroup = 428295268
            impl.startReplaceGroup(docGroup)
            val scheme = this.scheme
            val docNumber: String? = checkin.docNumber
            // The document line appears only when a number exists, and a missing type falls back
            // to the word "Documento", e.g. a null type and number "123" give "Documento 123".
            if (docNumber != null) {
                val docType: DocType? = checkin.docType
                val fallbackLabel = "Documento"
                val docLine: String = "${if (docType != null) docType.label else fallbackLabel} ${docNumber}"
                TextKt.Text__4IGK_g(
                    docLine,
                    null,
                    scheme.onSurfaceVariant,
                    0L,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    2,
                    false,
                    1,
                    0,
                    null,
                    (impl.consume(shape) as Typography).bodyMedium,
                    impl,
                    0,
                    3120,
                    55290
                )
            }
            impl.endReplaceGroup()
            val isNode = true
            // Closes the text column; the time text that follows is placed in the row to its
            // right.
            impl.end(isNode)
            val clockFormat: DateTimeFormatter = DutyHomeKt.CLOCK_FORMAT
            val id: ZoneId = ChileTime.ZONE
            val createdAt = checkin.createdAt
            // The arrival time is computed in ChileTime.ZONE, and when timeOfDay returns null no
            // time text is drawn.
            val timeOfDay = DutyHomeKt.timeOfDay(createdAt, id)
            val timeGroup = -682816001
            impl.startReplaceGroup(timeGroup)
            if (timeOfDay != null) {
                TextKt.Text__4IGK_g(
                    timeOfDay,
                    null,
                    scheme.onSurfaceVariant,
                    0L,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    (impl.consume(shape) as Typography).bodyMedium,
                    impl,
                    0,
                    0,
                    65530
                )
            }
            impl.endReplaceGroup()
            // Closes the row; the mode-dependent section below is emitted after it in the caller's
            // layout.
            impl.end(true)
            val value: String? = mode.value
            val state = this.state
            val busy = this.busy
            val empty = Composer.Companion.Empty
            // Each branch has its own outer group key, so the inner groups reused across branches
            // (5004770, -1633490746) never collide when mode switches.
            when (value) {
                "in" -> {
                    val branchGroup = -1409851719
                    impl.startReplaceGroup(branchGroup)
                    val modeGroup = 5004770
                    impl.startReplaceGroup(modeGroup)
                    // The mode callback is keyed on the mode state object, so it is rebuilt only
                    // when a different state object is passed in, not when its value changes.
                    val changed: Boolean = impl.changed(mode)
                    var rememberedValue: Any? = impl.rememberedValue()
                    if (changed || rememberedValue === empty) {
                        rememberedValue = `DutyScreenKt$$ExternalSyntheticLambda24`(mode, 7)
                        impl.updateRememberedValue(rememberedValue)
                    }
                    val modeAction = rememberedValue as Function0<Unit>
                    impl.endReplaceGroup()
                    val actionGroup = -1633490746
                    impl.startReplaceGroup(actionGroup)
                    // The non-short-circuit or keeps both changed calls running every time. Each
                    // call reads a slot, and skipping one would misalign the reads that follow.
                    val actionChanged: Boolean = impl.changed(actions) or impl.changed(checkin)
                    var actionValue: Any? = impl.rememberedValue()
                    if (actionChanged || actionValue === empty) {
                        // Variant 0 builds the accept callback, which passes the submitted
                        // PorterDraft to actions.accept with this check-in's id.
                        actionValue = DoorCheckinCardActionLambda(actions, checkin, 0)
                        impl.updateRememberedValue(actionValue)
                    }
                    val onAccept = actionValue as Function1<Any?, Unit>
                    impl.endReplaceGroup()
                    // Let-in form for this check-in. modeAction is the remembered mode callback,
                    // and onAccept delivers the finished draft.
                    DutyBandKt.LetInForm(
                        checkin,
                        state,
                        busy,
                        modeAction,
                        onAccept,
                        impl,
                        0
                    )
                    impl.endReplaceGroup()
                }
                "out" -> {
                    val branchGroup = -1409848067
                    impl.startReplaceGroup(branchGroup)
                    val modeGroup = 5004770
                    impl.startReplaceGroup(modeGroup)
                    val changed: Boolean = impl.changed(mode)
                    var rememberedValue: Any? = impl.rememberedValue()
                    if (changed || rememberedValue === empty) {
                        // Variant 8 here, 7 in the "in" branch and 9 for the reject button give
                        // three different mode callbacks over the same state.
                        rememberedValue = `DutyScreenKt$$ExternalSyntheticLambda24`(mode, 8)
                        impl.updateRememberedValue(rememberedValue)
                    }
                    val modeAction = rememberedValue as Function0<Unit>
                    impl.endReplaceGroup()
                    val actionGroup = -1633490746
                    impl.startReplaceGroup(actionGroup)
                    val actionChanged: Boolean = impl.changed(actions) or impl.changed(checkin)
                    var actionValue: Any? = impl.rememberedValue()
                    if (actionChanged || actionValue === empty) {
                        // Variant 1 builds the reject callback, which passes the typed reason to
                        // actions.reject with this check-in's id.
                        actionValue = DoorCheckinCardActionLambda(actions, checkin, 1)
                        impl.updateRememberedValue(actionValue)
                    }
                    val onReject = actionValue as Function1<Any?, Unit>
                    impl.endReplaceGroup()
                    // Only busy and the door error are taken from state here, unlike LetInForm,
                    // which receives the whole state and the check-in.
                    DutyBandKt.TurnAwayForm(
                        busy,
                        state.doorError,
                        modeAction,
                        onReject,
                        impl,
                        0
                    )
                    impl.endReplaceGroup()
                }
                else -> {
                    val branchGroup = -1409843830
                    impl.startReplaceGroup(branchGroup)
                    val sm = Arrangement.spacedBy(GuardSpace.sm)
                    // The button column reuses the Start alignment from the text column and places
                    // small spacing between the buttons.
                    val buttonsPolicy = ColumnKt.columnMeasurePolicy(sm, horizontal, impl, 6)
                    val buttonsKeyHash = impl.compoundKeyHash
                    val buttonsLocalMap = impl.currentCompositionLocalScope()
                    val buttonsModifier = Modifier_jvmKt.materializeModifier(impl, companion)
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(nodeFactory)
                    } else {
                        impl.useNode()
                    }
                    AnchoredGroupPath.set_impl(impl, buttonsPolicy, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(impl, buttonsLocalMap, setLocals)
                    if (impl.inserting || !Intrinsics.areEqual(impl.rememberedValue(), buttonsKeyHash)) {
                        impl.updateRememberedValue(java.lang.Integer.valueOf(buttonsKeyHash))
                        impl.apply(java.lang.Integer.valueOf(buttonsKeyHash), setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(impl, buttonsModifier, setModifier)
                    // Both buttons share this one flag, so both are disabled while busy is true.
                    val enabled = !busy
                    val primaryGroup = -1224400529
                    impl.startReplaceGroup(primaryGroup)
                    val checkin = this.checkin
                    // The let-in callback captures mode, sentAsIs, checkin, state and actions, so
                    // it is rebuilt when any of them changes; state is compared by instance. Every
                    // changed call runs because the or is non-short-circuit.
                    val changed = (impl.changed(checkin) or impl.changedInstance(state)) or
                            impl.changed(mode)
                    val changedSentAs = (changed or impl.changed(sentAsIs))
                    val buttonsRow = (changedSentAs or impl.changed(actions))
                    var primaryValue: Any? = impl.rememberedValue()
                    if (buttonsRow || primaryValue === empty) {
                        val modeState: MutableState<String?> = mode
                        val sentAsIs: MutableState<Boolean> = sentAsIs
                        val letIn = `VisitFormKt$$ExternalSyntheticLambda49`(3, modeState, sentAsIs, checkin, state, actions)
                        impl.updateRememberedValue(letIn)
                        primaryValue = letIn
                    }
                    val onLetIn = primaryValue as Function0<Unit>
                    impl.endReplaceGroup()
                    DutyBandKt.PrimaryButton(
                        "Dejar entrar",
                        enabled,
                        onLetIn,
                        null,
                        false,
                        R.drawable.ic_check,
                        impl,
                        6,
                        24
                    )
                    impl.startReplaceGroup(5004770)
                    val modeChanged: Boolean = impl.changed(mode)
                    var secondaryValue: Any? = impl.rememberedValue()
                    // The reject button's callback is keyed only on mode, like the mode callbacks
                    // in the "in" and "out" branches.
                    if (modeChanged || secondaryValue === empty) {
                        secondaryValue = `DutyScreenKt$$ExternalSyntheticLambda24`(
                            mode,
                            9
                        )
                        impl.updateRememberedValue(secondaryValue)
                    }
                    val onRejectClick = secondaryValue as Function0<Unit>
                    impl.endReplaceGroup()
                    DutyBandKt.SecondaryButton(
                        "Rechazar",
                        enabled,
                        onRejectClick,
                        null,
                        null,
                        impl,
                        6,
                        24
                    )
                    val buttonsNode = true
                    // Closes the button column's node, then the branch's replace group, in reverse
                    // order of opening.
                    impl.end(buttonsNode)
                    impl.endReplaceGroup()
                }
            }
        }
    }
}
