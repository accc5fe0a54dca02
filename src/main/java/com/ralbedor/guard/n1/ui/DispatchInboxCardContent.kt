/*
 * Renders one dispatch card inside a column: a header with a status icon, the title and a status
 * chip, then optional instructions, then either a closing form or the buttons that fit the current
 * status. The card does not change the dispatch itself. Buttons call onAction with a verb string,
 * or onClose with the dispatch, the outcome and the note. Local steps run through three
 * MutableState holders: closing marks which dispatch and outcome has its form open, note holds the
 * typed text, and declining marks a dispatch waiting for decline confirmation. A card enters the
 * form only after an outcome button sets closing, and leaves it when Volver clears closing.
 */
package com.ralbedor.guard.n1.ui

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.OutlinedTextFieldKt
import androidx.compose.material3.Shapes
import androidx.compose.material3.ShapesKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ThreadMap_jvmKt
import androidx.compose.ui.`Alignment$Companion`
import androidx.compose.ui.`Modifier$Companion`
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.`ComposeUiNode$Companion`
import androidx.compose.ui.res.PainterResources_androidKt
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.api.DispatchDto

/**
 * dispatch is the card's subject, and busy disables every button on it. closing, note and
 * declining are written from here and read by whoever owns them, which is why closing is matched
 * by dispatch id instead of being trusted as this card's.
 */
class DispatchInboxCardContent(
    val dispatch: DispatchDto,
    val error: String?,
    val busy: Boolean,
    val onClose: Function3<DispatchDto, String, String, Unit>,
    val onAction: Function2<DispatchDto, String, Unit>,
    val closing: MutableState<Pair<DispatchDto, String>?>,
    val note: MutableState<String>,
    val declining: MutableState<DispatchDto?>,
) : Function3<ColumnScopeInstance, Composer, Int, Unit> {

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: ColumnScopeInstance, p2: Composer, p3: Int) {
    val impl = p2 as ComposerImpl
    // When the changed flags report no new arguments and the composer allows skipping, the
    // previous output is kept and nothing below runs.
    if ((p3 and 0x11) == 16 && impl.skipping) {
      impl.skipToGroupEnd()
    } else {
      val vertical = `Alignment$Companion`.CenterVertically
      val aligned = Arrangement.spacedBy_0680j_4(GuardSpace.md)
      val companion = `Modifier$Companion`.`$$INSTANCE`
      // The empty semantics block is remembered once, so the row modifier gets the same lambda
      // instance on every pass instead of a new one.
      impl.startReplaceGroup(1849434622)
      var rememberedSemantics = impl.rememberedValue()
      val empty = `Composer$Companion`.Empty
      if (rememberedSemantics === empty) {
        rememberedSemantics = { _: SemanticsPropertyReceiver -> }
        impl.updateRememberedValue(rememberedSemantics)
      }
      val semanticsBlock = rememberedSemantics as (SemanticsPropertyReceiver) -> Unit
      impl.end(false)

      // Header row: status icon, title and status chip
      val rowModifier = SemanticsModifierKt.semantics(companion, true, semanticsBlock)
      // The header row spaces its children by GuardSpace.md and centers them vertically.
      val rowPolicy = RowKt.rowMeasurePolicy(aligned, vertical, impl, 54)
      val rowKeyHash = impl.compoundKeyHash
      val rowLocals = impl.currentCompositionLocalScope()
      val rowMaterialized = Modifier_jvmKt.materializeModifier(impl, rowModifier)
      val constructor = `ComposeUiNode$Companion`.Constructor
      // Every layout node here follows the same order: start the node, create it on first
      // insertion or reuse the existing one, then set measure policy, composition locals, key hash
      // and modifier. Each start is balanced by an end(true) after its children.
      impl.startReusableNode()
      if (impl.inserting) {
        impl.createNode(constructor)
      } else {
        impl.useNode()
      }
      val setMeasurePolicy = `ComposeUiNode$Companion`.SetMeasurePolicy
      AnchoredGroupPath.set_impl(impl, rowPolicy, setMeasurePolicy)
      val setLocals = `ComposeUiNode$Companion`.SetResolvedCompositionLocals
      AnchoredGroupPath.set_impl(impl, rowLocals, setLocals)
      val setKeyHash = `ComposeUiNode$Companion`.SetCompositeKeyHash
      // The key hash is written only on insertion or when it differs from the stored value, so
      // unchanged nodes skip that update.
      if (impl.inserting || impl.rememberedValue() != rowKeyHash) {
        `BackEventCompat$$ExternalSyntheticOutline0`.m(rowKeyHash, impl, rowKeyHash, setKeyHash)
      }
      val setModifier = `ComposeUiNode$Companion`.SetModifier
      AnchoredGroupPath.set_impl(impl, rowMaterialized, setModifier)

      // Clipping to the medium shape happens before the background, so the rectangular fill is cut
      // to the tile's rounded outline.
      val iconBoxModifier =
          ImageKt.background_bw27NRU(
              ClipKt.clip(
                  SizeKt.size_3ABfNKs(companion, GuardSize.iconButton),
                  (impl.consume(ShapesKt.LocalShapes) as Shapes).medium),
              (impl.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).surfaceContainerHigh,
              ColorKt.RectangleShape)
      val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(`Alignment$Companion`.Center, false)
      val boxKeyHash = impl.compoundKeyHash
      val boxLocals = impl.currentCompositionLocalScope()
      val boxMaterialized = Modifier_jvmKt.materializeModifier(impl, iconBoxModifier)
      impl.startReusableNode()
      if (impl.inserting) {
        impl.createNode(constructor)
      } else {
        impl.useNode()
      }
      AnchoredGroupPath.set_impl(impl, boxPolicy, setMeasurePolicy)
      AnchoredGroupPath.set_impl(impl, boxLocals, setLocals)
      if (impl.inserting || impl.rememberedValue() != boxKeyHash) {
        `BackEventCompat$$ExternalSyntheticOutline0`.m(boxKeyHash, impl, boxKeyHash, setKeyHash)
      }
      AnchoredGroupPath.set_impl(impl, boxMaterialized, setModifier)
      val dto = dispatch
      val status = dto.status
      // Statuses at the same stage share an icon: both on-site statuses show the place icon, and
      // phone_received and en_route both show walking. Anything unlisted, cancelled included,
      // falls to the close icon.
      val iconRes =
          when (status) {
            "completed" -> R.drawable.ic_check
            "on_site_unverified" -> R.drawable.ic_place
            "on_site_verified" -> R.drawable.ic_place
            "sent" -> R.drawable.ic_send
            "phone_received" -> R.drawable.ic_directions_walk
            "en_route" -> R.drawable.ic_directions_walk
            else -> R.drawable.ic_close
          }
      val painter = PainterResources_androidKt.painterResource(iconRes, 0, impl)
      // The icon tint and the status chip both come from dispatchTone(status), so the two always
      // agree in color.
      val colors = DutyBandKt.colors(DutyBandKt.dispatchTone(status), impl)
      IconKt.Icon_ww6aTOc(
          painter, null, SizeKt.size_3ABfNKs(companion, GuardSize.icon), colors.content, impl, 432, 0)
      // Closes the icon box; the next node is the text column in the same row.
      impl.end(true)

      // Weight 1 with fill makes the text column take all the row width left after the icon tile.
      val element = LayoutWeightElement(1.0f, true)
      val columnPolicy =
          ColumnKt.columnMeasurePolicy(
              Arrangement.spacedBy_0680j_4(GuardSpace.xs), `Alignment$Companion`.Start, impl, 6)
      val columnKeyHash = impl.compoundKeyHash
      val columnLocals = impl.currentCompositionLocalScope()
      val columnMaterialized = Modifier_jvmKt.materializeModifier(impl, element)
      impl.startReusableNode()
      if (impl.inserting) {
        impl.createNode(constructor)
      } else {
        impl.useNode()
      }
      AnchoredGroupPath.set_impl(impl, columnPolicy, setMeasurePolicy)
      AnchoredGroupPath.set_impl(impl, columnLocals, setLocals)
      if (impl.inserting || impl.rememberedValue() != columnKeyHash) {
        `BackEventCompat$$ExternalSyntheticOutline0`.m(columnKeyHash, impl, columnKeyHash, setKeyHash)
      }
      AnchoredGroupPath.set_impl(impl, columnMaterialized, setModifier)
      val local = TypographyKt.LocalTypography
      val titleLarge = (impl.consume(local) as Typography).titleLarge
      TextKt.Text__4IGK_g(
          dto.title, null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, titleLarge,
          impl, 0, 0, 65534)
      // An unlisted status falls back to the raw status string, so a value such as "paused" is
      // shown as-is rather than failing.
      val statusLabel =
          when (status) {
            "completed" -> "Completado"
            "on_site_unverified" -> "En el lugar \u00b7 ubicaci\u00f3n sin confirmar"
            "on_site_verified" -> "En el lugar \u00b7 ubicaci\u00f3n confirmada"
            "sent" -> "Nuevo \u00b7 confirma que lo recibiste"
            "cancelled" -> "Cancelado"
            "phone_received" -> "Recibido en el tel\u00e9fono"
            "en_route" -> "En camino"
            else -> status
          }
      DutyBandKt.StatusChip(statusLabel, DutyBandKt.dispatchTone(status), null, impl, 0, 4)
      // The first end closes the text column and the second closes the header row.
      impl.end(true)
      impl.end(true)

      // The optional instructions sit in their own group so later items keep their slot positions
      // whether or not the text is emitted.
      impl.startReplaceGroup(-800767246)
      // Empty or whitespace-only instructions are not shown.
      if (!dto.instructions.isBlank()) {
        val bodyLarge = (impl.consume(local) as Typography).bodyLarge
        TextKt.Text__4IGK_g(
            dto.instructions, null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
            bodyLarge, impl, 0, 0, 65534)
      }
      impl.end(false)

      // Only a closing request for this dispatch opens the closing form
      val current = closing.value
      // Example: if closing holds dispatch 7 with "resolved", card 7 shows the form while card 8
      // keeps its normal buttons.
      val value = if (current == null || current.first.id != dto.id) null else current
      // busy is read once here; every button below is enabled only when it is false.
      val z = busy
      if (value != null) {
        impl.startReplaceGroup(946282993)
        // Only "resolved" counts as finishing. Any other outcome, such as "unresolved", gets the
        // failure wording for title, field label and button.
        val areEqual = value.second == "resolved"
        val s1 = if (areEqual) "Finalizar tarea" else "No pude resolverla"
        TextKt.Text__4IGK_g(
            s1, null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
            (impl.consume(local) as Typography).titleSmall, impl, 0, 0, 65534)
        val noteText = note.value
        impl.startReplaceGroup(5004770)
        // The change handler writes each keystroke straight into the note state and is remembered
        // with no keys.
        var rememberedNoteChange = impl.rememberedValue()
        if (rememberedNoteChange === empty) {
          rememberedNoteChange = { text: String -> note.value = text }
          impl.updateRememberedValue(rememberedNoteChange)
        }
        val onNoteChange = rememberedNoteChange as (String) -> Unit
        impl.end(false)
        // The field shows the current note and reports edits through the remembered handler. Its
        // label is a remembered composable lambda that picks its wording from the outcome.
        OutlinedTextFieldKt.OutlinedTextField(
            noteText,
            onNoteChange,
            SizeKt.fillMaxWidth(companion, 1.0f),
            false,
            false,
            null,
            ThreadMap_jvmKt.rememberComposableLambda(
                1797625783,
                { labelComposer: Composer, labelChanged: Int ->
                  val labelImpl = labelComposer as ComposerImpl
                  // The label skips itself when its flags report nothing new and skipping is
                  // allowed.
                  if ((labelChanged and 3) == 2 && labelImpl.skipping) {
                    labelImpl.skipToGroupEnd()
                  } else {
                    TextKt.Text__4IGK_g(
                        if (areEqual) "Qu\u00e9 hiciste" else "Por qu\u00e9 no se pudo", null, 0L, 0L,
                        null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        (labelImpl.consume(TypographyKt.LocalTypography) as Typography).bodyMedium,
                        labelImpl, 0, 0, 65534)
                  }
                },
                impl),
            null,
            null,
            null,
            null,
            false,
            null,
            null,
            null,
            false,
            0,
            3,
            null,
            null,
            impl,
            1573296,
            805306368,
            7864248)
        impl.startReplaceGroup(-800739755)
        val s2 = error
        // The caller's error shows only while the form is open, in the warn status color.
        if (s2 != null) {
          TextKt.Text__4IGK_g(
              s2, null, (impl.consume(GuardThemeKt.LocalGuardStatus) as GuardStatusColors).warn, 0L,
              null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
              (impl.consume(local) as Typography).bodyMedium, impl, 0, 0, 65530)
        }
        impl.end(false)
        val s3 = if (areEqual) "Finalizar" else "Enviar"
        // Submit needs an idle card and a non-blank note; a note of only spaces keeps it disabled.
        val z1 = !z && !note.value.isBlank()
        impl.startReplaceGroup(-1224400529)
        // The submit handler is rebuilt whenever onClose, the dispatch or the closing pair
        // changes, so it never sends the outcome of an earlier pair. It reads note.value when
        // clicked, so the latest text is sent.
        val z2 = impl.changed(onClose) or impl.changed(dto) or impl.changed(value)
        var rememberedSubmit = impl.rememberedValue()
        if (z2 || rememberedSubmit === empty) {
          rememberedSubmit = { onClose.invoke(dto, value.second, note.value) }
          impl.updateRememberedValue(rememberedSubmit)
        }
        val onSubmit = rememberedSubmit as () -> Unit
        impl.end(false)
        DutyBandKt.PrimaryButton(s3, z1, onSubmit, null, false, null, impl, 0, 56)
        val z3 = !z
        impl.startReplaceGroup(5004770)
        var rememberedBack = impl.rememberedValue()
        // Volver clears closing, which brings back the action buttons on the next pass. The note
        // text stays until an outcome button resets it.
        if (rememberedBack === empty) {
          rememberedBack = { closing.value = null }
          impl.updateRememberedValue(rememberedBack)
        }
        val onBack = rememberedBack as () -> Unit
        impl.end(false)
        // Volver is disabled while busy, like submit.
        DutyBandKt.SecondaryButton("Volver", z3, onBack, null, null, impl, 390, 24)
        impl.end(false)
      } else {
        impl.startReplaceGroup(947414710)
        // Step buttons move the dispatch forward: sent offers "received" and phone_received offers
        // "en-route". Action verbs use hyphens, while statuses use underscores.
        if (status == "sent") {
          impl.startReplaceGroup(-800720684)
          val z1 = !z
          impl.startReplaceGroup(-1633490746)
          val z2 = impl.changed(onAction) or impl.changed(dto)
          var rememberedReceived = impl.rememberedValue()
          if (z2 || rememberedReceived === empty) {
            rememberedReceived = { onAction.invoke(dto, "received") }
            impl.updateRememberedValue(rememberedReceived)
          }
          val onReceived = rememberedReceived as () -> Unit
          impl.end(false)
          DutyBandKt.PrimaryButton(
              "Confirmar recibido en el tel\u00e9fono", z1, onReceived, null, false, null, impl, 6, 56)
          impl.end(false)
        } else if (status == "phone_received") {
          impl.startReplaceGroup(-800715648)
          val z1 = !z
          impl.startReplaceGroup(-1633490746)
          val z2 = impl.changed(onAction) or impl.changed(dto)
          var rememberedEnRoute = impl.rememberedValue()
          if (z2 || rememberedEnRoute === empty) {
            rememberedEnRoute = { onAction.invoke(dto, "en-route") }
            impl.updateRememberedValue(rememberedEnRoute)
          }
          val onEnRoute = rememberedEnRoute as () -> Unit
          impl.end(false)
          DutyBandKt.PrimaryButton("Voy en camino", z1, onEnRoute, null, false, null, impl, 6, 56)
          impl.end(false)
        } else {
          // Other statuses get no step button; the empty group keeps every branch opening a group.
          impl.startReplaceGroup(-800711705)
          impl.end(false)
        }
        // These three statuses can be closed with either outcome.
        if (arrayOf("en_route", "on_site_verified", "on_site_unverified").toSet().contains(status)) {
          val z1 = !z
          impl.startReplaceGroup(-1746271574)
          val changed = impl.changed(dto)
          var rememberedResolved = impl.rememberedValue()
          if (changed || rememberedResolved === empty) {
            // Clearing the note before setting closing makes every form open empty. Setting
            // closing is what makes the id check near the top choose the form on the next pass.
            rememberedResolved = {
              note.value = ""
              closing.value = Pair(dto, "resolved")
            }
            impl.updateRememberedValue(rememberedResolved)
          }
          val onResolved = rememberedResolved as () -> Unit
          impl.end(false)
          DutyBandKt.PrimaryButton("Finalizar tarea", z1, onResolved, null, false, null, impl, 6, 56)
          impl.startReplaceGroup(-1746271574)
          val changed1 = impl.changed(dto)
          var rememberedUnresolved = impl.rememberedValue()
          if (changed1 || rememberedUnresolved === empty) {
            rememberedUnresolved = {
              note.value = ""
              closing.value = Pair(dto, "unresolved")
            }
            impl.updateRememberedValue(rememberedUnresolved)
          }
          val onUnresolved = rememberedUnresolved as () -> Unit
          impl.end(false)
          DutyBandKt.SecondaryButton("No pude resolverla", z1, onUnresolved, null, null, impl, 6, 24)
          // Arrival can be recorded from en_route and recorded again from on_site_unverified; a
          // verified arrival hides this button.
          if (status != "on_site_verified") {
            impl.startReplaceGroup(-1633490746)
            val z2 = impl.changed(onAction) or impl.changed(dto)
            var rememberedOnSite = impl.rememberedValue()
            if (z2 || rememberedOnSite === empty) {
              rememberedOnSite = { onAction.invoke(dto, "on-site") }
              impl.updateRememberedValue(rememberedOnSite)
            }
            val onOnSite = rememberedOnSite as () -> Unit
            impl.end(false)
            DutyBandKt.SecondaryButton(
                "Registrar llegada con tu ubicaci\u00f3n", z1, onOnSite, null, null, impl, 6, 24)
          }
        }
        impl.end(false)
      }
      impl.startReplaceGroup(-800685336)
      // Warns that the arrival was recorded but the location did not confirm being inside the
      // building radius.
      if (status == "on_site_unverified") {
        TextKt.Text__4IGK_g(
            "Llegada registrada. Tu ubicaci\u00f3n no confirm\u00f3 que est\u00e1s dentro del radio del edificio.",
            null, (impl.consume(GuardThemeKt.LocalGuardStatus) as GuardStatusColors).warn, 0L, null,
            null, 0L, null, null, 0L, 0, false, 0, 0, null,
            (impl.consume(local) as Typography).bodyMedium, impl, 6, 0, 65530)
      }
      impl.end(false)
      // This block and the warning sit outside the form branch. Decline is offered only for sent
      // and phone_received, and it only sets declining; sending "declined" is left to the
      // confirmation button.
      if (status == "sent" || status == "phone_received") {
        val z1 = !z
        impl.startReplaceGroup(-1633490746)
        val changed = impl.changed(dto)
        var rememberedDecline = impl.rememberedValue()
        if (changed || rememberedDecline === empty) {
          rememberedDecline = { declining.value = dto }
          impl.updateRememberedValue(rememberedDecline)
        }
        val onDecline = rememberedDecline as () -> Unit
        impl.end(false)
        DutyBandKt.SecondaryButton("No puedo hacerla", z1, onDecline, null, null, impl, 6, 24)
      }
    }
  }
}
