/*
 * Runs one of twelve two-argument entries, picked by classId. Most branches take the first
 * argument as the Composer and call a composable again with the four stored slots, so it can be
 * rerun with the same arguments. Branches 2 and 7 are plain callbacks instead: one opens a gate
 * page at the porter place, and the other records a chosen site unit. The public constructors fill
 * the slots, sometimes out of parameter order. Each branch then reorders the slots again to match
 * its composable's parameter list, so slot positions and casts must change together.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import com.ralbedor.guard.n1.evidence.CameraChrome
import com.ralbedor.guard.n1.evidence.CaptureControlsKt
import com.ralbedor.guard.n1.porter.EntryUndo
import com.ralbedor.guard.n1.porter.GateHistory
import com.ralbedor.guard.n1.porter.GateVisits
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.ui.simple.DentroMesonKt
import com.ralbedor.guard.n1.ui.simple.DeshacerToastKt
import com.ralbedor.guard.n1.ui.simple.GatePage
import com.ralbedor.guard.n1.ui.simple.GuardNavBarKt
import com.ralbedor.guard.n1.ui.simple.InicioRouteKt
import com.ralbedor.guard.n1.ui.simple.InsideView
import com.ralbedor.guard.n1.ui.simple.NavDestination
import com.ralbedor.guard.n1.ui.simple.SettingsActions
import com.ralbedor.guard.n1.ui.simple.SettingsSheetKt
import com.ralbedor.guard.n1.ui.simple.VisitasHistorialKt
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import okhttp3.Request

/** Two-argument callbacks and recomposition entries of the duty screen; [classId] picks which one runs. */
class DutyScreenLambda2 private constructor(
  val classId: Int,
  val first: Any?,
  val second: Any?,
  val third: Any?,
  val fourth: Any?
) : (Any?, Any?) -> Unit {

  /**
   * Keeps the four states in parameter order; branches 2 and 7 read their slots as states in that
   * same order.
   */
  constructor(state: MutableState<Any?>, state1: MutableState<Any?>, state2: MutableState<Any?>, state3: MutableState<Any?>, classId: Int) : this(classId = classId, first = state, second = state1, third = state2, fourth = state3)

  /**
   * Fixed to classId 11, the fallback branch. goBack lands in second and select in fourth, and
   * HistoryPage receives them as select, goBack.
   */
  constructor(history: GateHistory, function: (Any?) -> Any?, function1: () -> Any?, date: LocalDate, flags: Int) : this(classId = 11, first = history, second = function1, third = date, fourth = function)

  constructor(value: Any?, value1: Any?, value2: Any?, value3: Any?, flags: Int, classId: Int) : this(classId = classId, first = value, second = value1, third = value2, fourth = value3)

  /**
   * Puts the function into fourth, the slot from which the composable branches read their trailing
   * callback.
   */
  constructor(value: Any?, value1: Any?, function: (Any?) -> Any?, value2: Any?, flags: Int, classId: Int) : this(classId = classId, first = value, second = value1, third = value2, fourth = function)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?, p2: Any?) {
    when (this.classId) {
      0 -> {
        // p1 is the Composer here; neither this branch nor any other composable branch reads p2.
        val param0 = p1 as Composer
        val state = this.first as DutyUiState
        val server = this.second as NetworkState
        val replyTo = this.third as OffsetDateTime
        val lifted = this.fourth as (Any?) -> kotlin.Unit
        DutyScreenKt.Notices(state, server, replyTo, lifted, param0, AnchoredGroupPath.updateChangedFlags(1))
      }
      1 -> {
        val param0 = p1 as Composer
        val chrome = this.first as CameraChrome
        val anchor = this.second as Request.Builder
        val cameraModifier = this.third as Modifier
        val overlay = this.fourth as ComposableLambda
        CaptureControlsKt.CameraLayout(chrome, anchor, cameraModifier, overlay, param0, AnchoredGroupPath.updateChangedFlags(3073))
      }
      2 -> {
        val param0 = p1 as GatePage
        val tab = p2 as String?
        val state = this.first as MutableState<GatePage?>
        val screenState = this.second as MutableState<String?>
        val visible = this.third as MutableIntState
        val enabled = this.fourth as MutableState<DutyPlace?>
        // Opening a gate page sets the page and the tab, raises the counter by one and switches
        // the place to Porteria, all in one call.
        state.value = (param0 as GatePage?)
        screenState.value = tab
        visible.intValue = (visible.intValue + 1)
        enabled.value = (DutyPlace.Porteria as DutyPlace?)
      }
      3 -> {
        val param0 = p1 as Composer
        val duties = this.first as ArrayList<Nothing>
        val displayed = this.second as Modifier.Companion
        val log = this.third as ShiftsRead
        val door = this.fourth as ShiftsRefresh
        DutyBandKt.MyShiftsCard(duties, displayed, log, door, param0, AnchoredGroupPath.updateChangedFlags(1))
      }
      4 -> {
        val param0 = p1 as Composer
        val screenState = this.first as ThreadRef
        val srid = this.second as String
        val label = this.third as String
        val actions = this.fourth as ThreadActions
        ThreadPanelKt.DocumentRow(screenState, srid, label, actions, param0, AnchoredGroupPath.updateChangedFlags(1))
      }
      5 -> {
        val param0 = p1 as Composer
        val duties = this.first as InsideView
        val current = this.second as GateVisits
        val topCertificate = this.third as Instant
        val push = this.fourth as (Any?) -> kotlin.Unit
        DentroMesonKt.InsideViews(duties, current, topCertificate, push, param0, AnchoredGroupPath.updateChangedFlags(1))
      }
      6 -> {
        val param0 = p1 as Composer
        val snippet = this.first as EntryUndo
        val state = this.second as PorteriaUiState
        val home = this.third as () -> kotlin.Unit
        val toSettings = this.fourth as () -> kotlin.Unit
        DeshacerToastKt.EntryUndoNotice(snippet, state, home, toSettings, param0, AnchoredGroupPath.updateChangedFlags(1))
      }
      7 -> {
        val param0 = p1 as SiteUnit
        val cameFromKnownUnit = p2 as Boolean
        val knownUnitFor = this.first as MutableState<String?>
        val scannedMark = this.second as MutableState<String?>
        val state = this.third as MutableState<String?>
        val ref = this.fourth as MutableState<Any?>
        // The unit id is stored before the label is checked, and the last slot is cleared at the
        // end.
        knownUnitFor.value = param0.id
        val assigned = param0.label
        // The label is only kept as the typed number when it is all digits.
        var verdict = true
        for (ch in assigned) {
          if (!Character.isDigit(ch)) {
            verdict = false
            break
          }
        }
        // Example: label "1203" is kept as "1203", while "12B" gives an empty string. An empty
        // label skips the loop and also gives an empty string.
        scannedMark.value = (if (verdict) assigned else "")
        // The second argument, which says whether the unit came from a known unit, decides the
        // notice text.
        state.value = DutyBandKt.newUnitNotice(assigned, cameFromKnownUnit)
        ref.value = null
        return
      }
      8 -> {
        val param0 = p1 as Composer
        val destination = this.first as NavDestination
        val scrollState = this.second as Map<NavDestination, Nothing>
        val absorb = this.third as Modifier.Companion
        val openSettings = this.fourth as (Any?) -> kotlin.Unit
        // openSettings is passed before absorb, the reverse of slot order; keep this in mind when
        // moving slots.
        GuardNavBarKt.GuardNavBar(destination, scrollState, openSettings, absorb, param0, AnchoredGroupPath.updateChangedFlags(1))
      }
      9 -> {
        val param0 = p1 as Composer
        val suggestion = this.first as DutyUiState
        val loan = this.second as Propuesta
        val then = this.third as () -> kotlin.Unit
        val settle = this.fourth as (Any?) -> kotlin.Unit
        // settle goes before then, which is again out of slot order.
        InicioRouteKt.ShiftAsks(suggestion, loan, settle, then, param0, AnchoredGroupPath.updateChangedFlags(1))
      }
      10 -> {
        val param0 = p1 as Composer
        val forget = this.first as DutyUiState
        val user = this.second as SettingsActions
        val now = this.third as OffsetDateTime
        val start = this.fourth as () -> kotlin.Unit
        SettingsSheetKt.SettingsSheet(forget, user, now, start, param0, AnchoredGroupPath.updateChangedFlags(1))
      }
      else -> {
        val param0 = p1 as Composer
        val history = this.first as GateHistory
        val goBack = this.second as () -> kotlin.Unit
        val today = this.third as LocalDate
        val select = this.fourth as (Any?) -> kotlin.Unit
        // select is passed before goBack, the reverse of how the constructor stored them.
        VisitasHistorialKt.HistoryPage(history, select, goBack, today, param0, AnchoredGroupPath.updateChangedFlags(1))
      }
    }
  }
}
