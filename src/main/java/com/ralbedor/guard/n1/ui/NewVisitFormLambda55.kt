/*
 * Serves three composable bodies from one two-argument function object, picking the body by
 * classId on every call. The private constructor stores all inputs in ten untyped fields, and each
 * public constructor fills them in its own order. invoke casts the fields back to the types its
 * branch expects, so a field's content must match classId. Slot 2 chooses between two page
 * wrappers around an OnDutyShellLambda. Slots 0 and 1 work out an enabled flag, remember a
 * VisitFormLambda53 click handler and pass both to a button.
 */
package com.ralbedor.guard.n1.ui

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.rememberComposableLambda
import com.ralbedor.guard.n1.ui.simple.RondaActions
import com.ralbedor.guard.n1.ui.simple.RoundMapUi
import java.time.OffsetDateTime

/**
 * Composable slots of [NewVisitForm]: the plate-reading button (0), the camera icon (1) and the
 * on-duty page (2), shown full height when the round map is expanded and as a task page otherwise.
 * Slots 0 and 1 hold the form's states; slot 2 holds the page's inputs in the same fields.
 */
class NewVisitFormLambda55 private constructor(
  private val classId: Int,
  private val busy: Boolean,
  private val wantScan: Any?,
  private val context: Any?,
  private val scanNotice: Any?,
  private val plateNotice: Any?,
  private val flow: Any?,
  private val scanning: Any?,
  private val askCamera: Any?,
  private val photo: Any?,
) : Function2<Any?, Any?, Unit> {
  /**
   * Fixes classId to 2. It stores ui in wantScan, content in context, state in scanNotice, time in
   * plateNotice, rondaActions in flow, pointActions in scanning, photoActions in askCamera and
   * action in photo. The slot 2 branch reads each value back from exactly that field, so changing
   * the order on either side makes its casts throw ClassCastException.
   */
  constructor(
    ui:                 RoundMapUi,
    state:              DutyUiState,
    busy:               Boolean,
    time:               OffsetDateTime,
    rondaActions:       RondaActions,
    pointActions:       PatrolPointActions,
    photoActions:       IncidentPhotoActions,
    action:             () -> Unit,
    content:            ComposableLambdaImpl,
  ): this(2, busy, ui, content, state, time, rondaActions, pointActions, photoActions, action)

  /**
   * Each state goes into the field of the same name. classId must be 0 or 1 for this layout,
   * because slot 2 casts these same fields to page types. Any value other than 0, 1 or 2 matches
   * no branch, so invoke draws nothing.
   */
  constructor(
    busy:               Boolean,
    wantScanState:      MutableState<*>,
    context:            Context,
    scanNoticeState:    MutableState<*>,
    plateNoticeState:   MutableState<*>,
    flowState:          MutableState<*>,
    scanningState:      MutableState<*>,
    askCameraState:     MutableState<*>,
    photoState:         MutableState<*>,
    classId:            Int,
  ): this(classId, busy, wantScanState, context, scanNoticeState, plateNoticeState, flowState, scanningState,
    askCameraState, photoState)

  override fun invoke(composerArg: Any?, changedArg: Any?) {
    val composer: ComposerImpl
    val enabled:  Boolean
    val onClick: () -> Unit

    when (classId) {
      2 -> {
        composer = composerArg as ComposerImpl
        // The body is skipped only when the low two bits of changedArg equal 2 and the composer
        // reports skipping. For example, changedArg 6 (binary 110) gives 2 and may skip, while 1
        // or 3 always runs the body.
        if ((changedArg as Number).toInt() and 0x3 == 0x2 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          val expanded = (wantScan as RoundMapUi).expanded
          val content = context as ComposableLambdaImpl
          val pointActions = scanning as PatrolPointActions
          val rondaActions = flow as RondaActions
          val time = plateNotice as OffsetDateTime
          val photoActions = askCamera as IncidentPhotoActions
          // Each layout sits in a replace group with its own key. When expanded flips, the old
          // group's content is replaced instead of reused in the other layout.
          if (expanded) {
            composer.startReplaceGroup(-2_020_297_392)
            val ui = wantScan as RoundMapUi

            // The shell lambda here differs from the task-page one only in its remember key and
            // its final argument, 0 instead of 1. Both receive the same state, time, busy flag,
            // actions, callback, content and ui.
            ScreenHeightPage(
              rememberComposableLambda(
                -1_781_328_073,
                OnDutyShellLambda(
                  scanNotice as DutyUiState, time, busy,
                  rondaActions, pointActions,
                  photoActions, photo as () -> Unit, content,
                  ui, 0),
                composer),
              composer, 0x6,
            )
            composer.endReplaceGroup()
          } else {
            composer.startReplaceGroup(-2_020_109_346)
            val ui = wantScan as RoundMapUi
            val state = scanNotice as DutyUiState

            TaskPage(
              state, busy, 0,
              rememberComposableLambda(
                -1_011_111_403,
                OnDutyShellLambda(
                  state, time, busy,
                  rondaActions, pointActions,
                  photoActions, photo as () -> Unit, content,
                  ui, 1),
                composer),
              composer, 3072, 4,
            )
            composer.endReplaceGroup()
          }
        }
        return Unit
      }

      0 -> {
        composer = composerArg as ComposerImpl
        if ((changedArg as Number).toInt() and 0x3 == 0x2 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          // Both conditions must hold. For example, busy false with scanning holding "" gives
          // true, and busy false with "ABC" gives false. The cast throws if the stored value is
          // null or not a String.
          enabled = !busy && ((scanning as MutableState<*>).value as String).isEmpty()
          composer.startReplaceGroup(-1_224_400_529)
          // All eight checks run before they are combined, on every pass and in the same order.
          // Each one reads and records a slot in the composition, so skipping or reordering one
          // would misalign the checks that follow. context is compared by instance, and each state
          // object by changed.
          val wantScanChanged = composer.changed(wantScan as MutableState<*>)
          val contextChanged = composer.changedInstance(context as Context)
          val scanNoticeChanged = composer.changed(scanNotice as MutableState<*>)
          val plateNoticeChanged = composer.changed(plateNotice as MutableState<*>)
          val flowChanged = composer.changed(flow as MutableState<*>)
          val scanningChanged = composer.changed(scanning as MutableState<*>)
          val askCameraChanged = composer.changed(askCamera as MutableState<*>)
          val photoChanged = composer.changed(photo as MutableState<*>)
          val anyChanged = wantScanChanged or contextChanged or scanNoticeChanged or plateNoticeChanged or
            flowChanged or scanningChanged or askCameraChanged or photoChanged
          // The click handler is remembered and rebuilt only when one of the eight inputs checked
          // above changed or nothing is stored yet, so recomposition keeps the same instance.
          var composable = composer.rememberedValue()
          if (anyChanged || composable == Composer.Companion.Empty) {
            // The arguments are passed in a different order from the field order: context first,
            // then wantScan, photo, scanNotice, plateNotice, flow, scanning and askCamera. The
            // last argument is 0x2 here and 0x1 in slot 1.
            composable = VisitFormLambda53(
              context as Context,
              wantScan as MutableState<*>,
              photo as MutableState<*>,
              scanNotice as MutableState<*>,
              plateNotice as MutableState<*>,
              flow as MutableState<*>,
              scanning as MutableState<*>,
              askCamera as MutableState<*>, 0x2)
            composer.updateRememberedValue(composable)
          }
          onClick = composable as () -> Unit
          // The group is closed before the button is drawn, so it holds only the remembered
          // handler.
          composer.endReplaceGroup()
          ReadPlateButton(enabled, onClick, composer, 0)
        }
        return Unit
      }

      // Mirrors slot 0 with the same enabled rule, group key and eight checks. It differs in
      // building its handler with 0x1 and passing it to CameraIcon with 0x6.
      1 -> {
        composer = composerArg as ComposerImpl
        if ((changedArg as Number).toInt() and 0x3 == 0x2 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          enabled = !busy && ((scanning as MutableState<*>).value as String).isEmpty()
          composer.startReplaceGroup(-1_224_400_529)
          val wantScanChanged = composer.changed(wantScan as MutableState<*>)
          val contextChanged = composer.changedInstance(context as Context)
          val scanNoticeChanged = composer.changed(scanNotice as MutableState<*>)
          val plateNoticeChanged = composer.changed(plateNotice as MutableState<*>)
          val flowChanged = composer.changed(flow as MutableState<*>)
          val scanningChanged = composer.changed(scanning as MutableState<*>)
          val askCameraChanged = composer.changed(askCamera as MutableState<*>)
          val photoChanged = composer.changed(photo as MutableState<*>)
          val anyChanged = wantScanChanged or contextChanged or scanNoticeChanged or plateNoticeChanged or
            flowChanged or scanningChanged or askCameraChanged or photoChanged
          var composable = composer.rememberedValue()
          if (anyChanged || composable == Composer.Companion.Empty) {
            composable = VisitFormLambda53(
              context as Context,
              wantScan as MutableState<*>,
              photo as MutableState<*>,
              scanNotice as MutableState<*>,
              plateNotice as MutableState<*>,
              flow as MutableState<*>,
              scanning as MutableState<*>,
              askCamera as MutableState<*>, 0x1)
            composer.updateRememberedValue(composable)
          }
          onClick = composable as () -> Unit
          composer.endReplaceGroup()
          CameraIcon(enabled, onClick, composer, 0x6)
        }
        return Unit
      }
    }
  }
}
