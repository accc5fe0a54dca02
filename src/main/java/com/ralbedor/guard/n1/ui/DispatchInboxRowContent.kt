/*
 * Holds five unrelated composable bodies in one class and picks one by classId: 0 is a decline
 * confirmation button, 1 a patrol route row, 2 a quoted reply preview, 3 a new post order card,
 * and any other value the gate vehicle entry. The fields onAction, dispatch and declining are
 * untyped slots whose meaning changes per case, and invoke casts them back on use. The secondary
 * constructors fix classId and the slot order for cases 1, 3 and 4, while cases 0 and 2 use the
 * primary constructor directly. If a slot holds the wrong type for its classId, the cast in invoke
 * throws ClassCastException at composition time.
 */
package com.ralbedor.guard.n1.ui

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.Shapes
import androidx.compose.material3.ShapesKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.`Alignment$Companion`
import androidx.compose.ui.`Modifier$Companion`
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.`ComposeUiNode$Companion`
import androidx.compose.ui.res.PainterResources_androidKt
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.work.`WorkInfo$State$EnumUnboxingLocalUtility`
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.api.DispatchDto
import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.postorder.PostOrder
import com.ralbedor.guard.n1.threads.MessageUi
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.simple.ConsignaRouteKt
import com.ralbedor.guard.n1.ui.simple.StatusChipKt
import com.ralbedor.guard.n1.ui.simple.VehicleEntryKt

/**
 * busy is the only typed field, and every case uses it as a plain flag. In some cases it disables
 * buttons, and in others it picks a tone or an arrangement.
 */
class DispatchInboxRowContent(
    val classId: Int,
    val onAction: Any?,
    val dispatch: Any?,
    val declining: Any?,
    val busy: Boolean,
) : Function2<Any?, Any?, Unit> {

  /**
   * Gate screen: classId 4 lands in the else branch, with the UI state in onAction, the actions in
   * dispatch and the entry state in declining.
   */
  constructor(
      state: PorteriaUiState,
      busy: Boolean,
      actions: PorteriaActions,
      entryState: MutableState<*>,
  ) : this(4, state, actions, entryState, busy)

  /**
   * Post order card: the order goes in onAction, the colors in dispatch and the read callback in
   * declining.
   */
  constructor(
      order: PostOrder,
      colors: GuardStatusColors,
      busy: Boolean,
      onRead: Function0<Unit>,
  ) : this(3, order, colors, onRead, busy)

  /**
   * Patrol route row: the id-to-title map goes in onAction, the route in dispatch and the schedule
   * text in declining.
   */
  constructor(
      map: LinkedHashMap<*, *>,
      route: PatrolRoute,
      schedule: String?,
      busy: Boolean,
  ) : this(1, map, route, schedule, busy)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?, p2: Any?) {
    val rectangleShape = ColorKt.RectangleShape
    val companion = `Modifier$Companion`.`$$INSTANCE`
    val empty = `Composer$Companion`.Empty
    val z = busy
    val o2 = onAction
    val o3 = declining
    val o4 = dispatch
    when (classId) {
      0 -> {
        // Confirmation button of the decline dialog
        val impl = p1 as ComposerImpl
        // Each case skips its whole body when the flags report nothing new and the composer allows
        // skipping.
        if (((p2 as Number).toInt() and 3) == 2 && impl.skipping) {
          impl.skipToGroupEnd()
        } else {
          // The confirm button is disabled while busy.
          val z1 = !z
          impl.startReplaceGroup(-1746271574)
          val function = o2 as Function2<DispatchDto, String, Unit>
          val changed = impl.changed(function)
          val dto = o4 as DispatchDto
          // The handler is rebuilt when the callback or the dispatch changes, so a new dispatch is
          // never declined through an old lambda.
          val z2 = changed or impl.changed(dto)
          var rememberedConfirm = impl.rememberedValue()
          if (z2 || rememberedConfirm === empty) {
            val decliningState = o3 as MutableState<DispatchDto?>
            // The handler sends "declined" first and then clears declining, so the pending state
            // is dropped only after the action is handed to the callback.
            rememberedConfirm = {
              function.invoke(dto, "declined")
              decliningState.value = null
            }
            impl.updateRememberedValue(rememberedConfirm)
          }
          val onConfirm = rememberedConfirm as () -> Unit
          impl.end(false)
          DutyBandKt.PrimaryButton("S\u00ed, devolverla", z1, onConfirm, null, false, null, impl, 6, 56)
        }
      }
      1 -> {
        // Patrol route row
        val impl = p1 as ComposerImpl
        if (((p2 as Number).toInt() and 3) == 2 && impl.skipping) {
          impl.skipToGroupEnd()
        } else {
          val lg = GuardSpace.lg
          val md = GuardSpace.md
          // The row is padded by GuardSpace.lg horizontally and GuardSpace.md vertically.
          val modifier = OffsetKt.padding_VpY3zN4(companion, lg, md)
          val vertical = `Alignment$Companion`.CenterVertically
          val rowPolicy = RowKt.rowMeasurePolicy(Arrangement.spacedBy_0680j_4(md), vertical, impl, 54)
          val rowKeyHash = impl.compoundKeyHash
          val rowLocals = impl.currentCompositionLocalScope()
          val rowMaterialized = Modifier_jvmKt.materializeModifier(impl, modifier)
          val constructor = `ComposeUiNode$Companion`.Constructor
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
          if (impl.inserting || impl.rememberedValue() != rowKeyHash) {
            `BackEventCompat$$ExternalSyntheticOutline0`.m(rowKeyHash, impl, rowKeyHash, setKeyHash)
          }
          val setModifier = `ComposeUiNode$Companion`.SetModifier
          AnchoredGroupPath.set_impl(impl, rowMaterialized, setModifier)
          // This is the same rounded icon tile as the dispatch card header, but the route icon is
          // tinted with the primary color.
          val iconClip =
              ClipKt.clip(
                  SizeKt.size_3ABfNKs(companion, GuardSize.iconButton),
                  (impl.consume(ShapesKt.LocalShapes) as Shapes).medium)
          val local = ColorSchemeKt.LocalColorScheme
          val iconBoxModifier =
              ImageKt.background_bw27NRU(
                  iconClip, (impl.consume(local) as ColorScheme).surfaceContainerHigh, rectangleShape)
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
          val painter = PainterResources_androidKt.painterResource(R.drawable.ic_route, 0, impl)
          val primary = (impl.consume(local) as ColorScheme).primary
          val icon = GuardSize.icon
          IconKt.Icon_ww6aTOc(painter, null, SizeKt.size_3ABfNKs(companion, icon), primary, impl, 432, 0)
          impl.end(true)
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
          val route = o4 as PatrolRoute
          val map = o2 as Map<Any?, *>
          // getValue throws NoSuchElementException when the map has no entry for the route id, so
          // the map must cover every route shown.
          val value = map.getValue(route.id) as String
          val local1 = TypographyKt.LocalTypography
          TextKt.Text__4IGK_g(
              value, null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
              (impl.consume(local1) as Typography).titleLarge, impl, 0, 0, 65534)
          val metaPolicy =
              RowKt.rowMeasurePolicy(Arrangement.spacedBy_0680j_4(GuardSpace.sm), vertical, impl, 54)
          val metaKeyHash = impl.compoundKeyHash
          val metaLocals = impl.currentCompositionLocalScope()
          val metaMaterialized = Modifier_jvmKt.materializeModifier(impl, companion)
          impl.startReusableNode()
          if (impl.inserting) {
            impl.createNode(constructor)
          } else {
            impl.useNode()
          }
          AnchoredGroupPath.set_impl(impl, metaPolicy, setMeasurePolicy)
          AnchoredGroupPath.set_impl(impl, metaLocals, setLocals)
          if (impl.inserting || impl.rememberedValue() != metaKeyHash) {
            `BackEventCompat$$ExternalSyntheticOutline0`.m(metaKeyHash, impl, metaKeyHash, setKeyHash)
          }
          AnchoredGroupPath.set_impl(impl, metaMaterialized, setModifier)
          // The schedule chip appears only when a schedule string was given. busy picks the Info
          // tone when true and Neutral when false.
          impl.startReplaceGroup(401009801)
          val s = o3 as String?
          if (s != null) {
            StatusChipKt.StatusChip(
                s, R.drawable.ic_schedule, if (z) Tone.Info else Tone.Neutral, null, impl, 0, 8)
          }
          impl.end(false)
          val size = route.checkpoints.size
          // Exactly one checkpoint gets the fixed singular label. Any other count, zero included,
          // goes through the plural form.
          val s1 =
              if (size == 1) "1 punto"
              else `WorkInfo$State$EnumUnboxingLocalUtility`.m(size, " puntos")
          val bodyMedium = (impl.consume(local1) as Typography).bodyMedium
          TextKt.Text__4IGK_g(
              s1, null, (impl.consume(local) as ColorScheme).onSurfaceVariant, 0L, null, null, 0L, null,
              null, 0L, 0, false, 0, 0, null, bodyMedium, impl, 0, 0, 65530)
          // Closes the meta row and then the text column; the chevron follows as the row's last
          // child.
          impl.end(true)
          impl.end(true)
          val chevron = PainterResources_androidKt.painterResource(R.drawable.ic_chevron_right, 0, impl)
          val onSurfaceVariant = (impl.consume(local) as ColorScheme).onSurfaceVariant
          IconKt.Icon_ww6aTOc(
              chevron, null, SizeKt.size_3ABfNKs(companion, icon), onSurfaceVariant, impl, 432, 0)
          // Closes the outer row that started this case.
          impl.end(true)
        }
      }
      2 -> {
        // Quoted reply preview
        val impl = p1 as ComposerImpl
        if (((p2 as Number).toInt() and 3) == 2 && impl.skipping) {
          impl.skipToGroupEnd()
        } else {
          // The padding is a fixed 8 by 4. busy picks a centered or a top-aligned column.
          val modifier = OffsetKt.padding_VpY3zN4(companion, 8.0f, 4.0f)
          val columnPolicy =
              ColumnKt.columnMeasurePolicy(
                  if (z) Arrangement.Center else Arrangement.Top, `Alignment$Companion`.Start, impl, 0)
          val columnKeyHash = impl.compoundKeyHash
          val columnLocals = impl.currentCompositionLocalScope()
          val columnMaterialized = Modifier_jvmKt.materializeModifier(impl, modifier)
          val constructor = `ComposeUiNode$Companion`.Constructor
          impl.startReusableNode()
          if (impl.inserting) {
            impl.createNode(constructor)
          } else {
            impl.useNode()
          }
          AnchoredGroupPath.set_impl(impl, columnPolicy, `ComposeUiNode$Companion`.SetMeasurePolicy)
          AnchoredGroupPath.set_impl(
              impl, columnLocals, `ComposeUiNode$Companion`.SetResolvedCompositionLocals)
          val setKeyHash = `ComposeUiNode$Companion`.SetCompositeKeyHash
          if (impl.inserting || impl.rememberedValue() != columnKeyHash) {
            `BackEventCompat$$ExternalSyntheticOutline0`.m(columnKeyHash, impl, columnKeyHash, setKeyHash)
          }
          AnchoredGroupPath.set_impl(impl, columnMaterialized, `ComposeUiNode$Companion`.SetModifier)
          val replyAuthor = (o2 as MessageUi).replyAuthor
          impl.startReplaceGroup(726767953)
          // The author line appears only when the message has a reply author, in the primary color
          // of the scheme passed in declining.
          if (replyAuthor != null) {
            val labelMedium = (impl.consume(TypographyKt.LocalTypography) as Typography).labelMedium
            TextKt.Text__4IGK_g(
                replyAuthor, null, (o3 as ColorScheme).primary, 0L, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, labelMedium, impl, 0, 0, 65530)
          }
          impl.end(false)
          val bodyMedium = (impl.consume(TypographyKt.LocalTypography) as Typography).bodyMedium
          // The quoted text is the String held in the dispatch slot.
          TextKt.Text__4IGK_g(
              o4 as String, null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 2, 0, null,
              bodyMedium, impl, 0, 3072, 57342)
          impl.end(true)
        }
      }
      3 -> {
        // New post order card
        val impl = p1 as ComposerImpl
        if ((3 and (p2 as Number).toInt()) == 2 && impl.skipping) {
          impl.skipToGroupEnd()
        } else {
          val modifier = OffsetKt.padding_3ABfNKs(companion, GuardSpace.lg)
          val columnPolicy =
              ColumnKt.columnMeasurePolicy(
                  Arrangement.spacedBy_0680j_4(GuardSpace.md), `Alignment$Companion`.Start, impl, 6)
          val columnKeyHash = impl.compoundKeyHash
          val columnLocals = impl.currentCompositionLocalScope()
          val columnMaterialized = Modifier_jvmKt.materializeModifier(impl, modifier)
          val constructor = `ComposeUiNode$Companion`.Constructor
          impl.startReusableNode()
          if (impl.inserting) {
            impl.createNode(constructor)
          } else {
            impl.useNode()
          }
          AnchoredGroupPath.set_impl(impl, columnPolicy, `ComposeUiNode$Companion`.SetMeasurePolicy)
          AnchoredGroupPath.set_impl(
              impl, columnLocals, `ComposeUiNode$Companion`.SetResolvedCompositionLocals)
          val setKeyHash = `ComposeUiNode$Companion`.SetCompositeKeyHash
          if (impl.inserting || impl.rememberedValue() != columnKeyHash) {
            `BackEventCompat$$ExternalSyntheticOutline0`.m(columnKeyHash, impl, columnKeyHash, setKeyHash)
          }
          AnchoredGroupPath.set_impl(impl, columnMaterialized, `ComposeUiNode$Companion`.SetModifier)
          val instance = ColumnScopeInstance.INSTANCE
          val order = o2 as PostOrder
          // Example: with a time of day the header reads "Orden nueva · <time>". If timeOfDay
          // returns null, filterNotNull drops it and only "Orden nueva" remains, with no trailing
          // separator.
          val ss = arrayOf<String?>("Orden nueva", DutyHomeKt.timeOfDay(order.publishedAt, ChileTime.ZONE))
          val s = ss.filterNotNull().joinToString(" \u00b7 ")
          val local = TypographyKt.LocalTypography
          val labelMedium = (impl.consume(local) as Typography).labelMedium
          val tiles = (o4 as GuardStatusColors).tiles
          val teal = tiles.teal
          // The header is a small teal pill: clipped to the small shape, filled with the teal
          // container, padded sm by xs and drawn in the teal content color.
          TextKt.Text__4IGK_g(
              s,
              OffsetKt.padding_VpY3zN4(
                  ImageKt.background_bw27NRU(
                      ClipKt.clip(companion, (impl.consume(ShapesKt.LocalShapes) as Shapes).small),
                      tiles.teal.container,
                      rectangleShape),
                  GuardSpace.sm,
                  GuardSpace.xs),
              teal.content, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, labelMedium,
              impl, 0, 0, 65528)
          val titleLarge = (impl.consume(local) as Typography).titleLarge
          impl.startReplaceGroup(1849434622)
          // The heading semantics block is remembered once, so the title modifier keeps a single
          // lambda instance and screen readers treat the title as a heading.
          var rememberedSemantics = impl.rememberedValue()
          if (rememberedSemantics === empty) {
            rememberedSemantics = { receiver: SemanticsPropertyReceiver -> receiver.heading() }
            impl.updateRememberedValue(rememberedSemantics)
          }
          val semanticsBlock = rememberedSemantics as (SemanticsPropertyReceiver) -> Unit
          impl.end(false)
          val titleModifier = SemanticsModifierKt.semantics(companion, false, semanticsBlock)
          TextKt.Text__4IGK_g(
              order.title, titleModifier, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
              titleLarge, impl, 0, 0, 65532)
          ConsignaRouteKt.ConsignaText(instance, order, impl, 6)
          // busy and the read callback from the declining slot go straight to the read button.
          ConsignaRouteKt.ConsignaReadButton(z, o3 as () -> Unit, impl, 0)
          impl.end(true)
        }
      }
      else -> {
        // Vehicle entry of the gate screen
        val impl = p1 as ComposerImpl
        if (((p2 as Number).toInt() and 3) == 2 && impl.skipping) {
          impl.skipToGroupEnd()
        } else {
          // The entry handler is rebuilt when the actions instance or the state holder changes. It
          // stores whatever entry VehicleEntry reports into that state.
          impl.startReplaceGroup(-1633490746)
          val actions = o4 as PorteriaActions
          val changedInstance = impl.changedInstance(actions)
          val state = o3 as MutableState<Any?>
          val z1 = changedInstance or impl.changed(state)
          var rememberedEntry = impl.rememberedValue()
          if (z1 || rememberedEntry === empty) {
            rememberedEntry = { entry: Any? -> state.value = entry }
            impl.updateRememberedValue(rememberedEntry)
          }
          val onEntry = rememberedEntry as (Any?) -> Unit
          impl.end(false)
          val createUnit = actions.createUnit
          // createUnit and busy are passed through unchanged, next to the gate UI state from
          // onAction.
          VehicleEntryKt.VehicleEntry(0, impl, o2 as PorteriaUiState, null, onEntry, createUnit, z)
        }
      }
    }
  }
}
