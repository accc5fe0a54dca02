/*
 * Runs one of seven one-argument callbacks, picked by classId. Each branch casts the argument and
 * the stored slots to the types it expects. The public constructors either fix the classId or, for
 * ids 3 and 4, take it from the caller. They place their arguments into five untyped slots, not
 * always in parameter order, so each branch's casts depend on that placement. The branches handle
 * the SOS answer, ID card scans for couriers, parcel label scans, gate shortcuts, porter entry
 * registration, report sending and household changes. Most of them write to the shared
 * MutableState slots, then call a stored callback or action.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.parcel.CourierBook
import com.ralbedor.guard.n1.parcel.CourierDraft
import com.ralbedor.guard.n1.parcel.CourierIdMethod
import com.ralbedor.guard.n1.parcel.KnownCourier
import com.ralbedor.guard.n1.parcel.LabelReading
import com.ralbedor.guard.n1.parcel.ParcelLabel
import com.ralbedor.guard.n1.porter.CedulaBarcode
import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.porter.GateCode
import com.ralbedor.guard.n1.porter.HouseholdChange
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.ui.simple.GatePage
import com.ralbedor.guard.n1.ui.simple.GateShortcut
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One-argument callbacks of the duty screen; [classId] picks which one runs. */
class DutyScreenLambda17 private constructor(
  val classId: Int,
  val first: Any?,
  val second: Any?,
  val third: MutableState<Any?>,
  val fourth: MutableState<Any?>,
  val fifth: Any?
) : (Any?) -> Unit {

  constructor(state: MutableState<Any?>, state1: MutableState<Any?>, state2: MutableState<Any?>, state3: MutableState<Any?>, state4: MutableState<Any?>) : this(classId = 2, first = state3, second = state4, third = state, fourth = state1, fifth = state2)

  constructor(state: DutyUiState, pushPrompt: SosActions, state2: MutableState<Any?>, state3: MutableState<Any?>, state4: MutableState<Any?>) : this(classId = 0, first = state, second = pushPrompt, third = state2, fourth = state3, fifth = state4)

  /**
   * state2, the int counter, goes into fifth and state3 goes into fourth, which is where branch 5
   * reads them.
   */
  constructor(state: DutyUiState, function: (Any?, Any?, Any?) -> Any?, state1: MutableState<Any?>, state2: MutableIntState, state3: MutableState<Any?>) : this(classId = 5, first = state, second = function, third = state1, fourth = state3, fifth = state2)

  /**
   * This is the only constructor that takes classId from the caller, so branches 3 and 4 can only
   * be reached through it. value lands in first and state3 in second.
   */
  constructor(value: Any?, state: MutableState<Any?>, state1: MutableState<Any?>, state2: MutableState<Any?>, state3: MutableState<Any?>, classId: Int) : this(classId = classId, first = value, second = state3, third = state, fourth = state1, fifth = state2)

  /**
   * The current draft is kept in fifth so that branch 1 can merge it with a remembered courier.
   */
  constructor(list: List<KnownCourier>, function: (Any?) -> Any?, draft: CourierDraft, state: MutableState<Any?>, state1: MutableState<Any?>) : this(classId = 1, first = list, second = function, third = state, fourth = state1, fifth = draft)

  constructor(scope: CoroutineScope, state: MutableState<Any?>, state1: MutableState<Any?>, actions: HouseholdActions, state2: MutableState<Any?>) : this(classId = 6, first = scope, second = actions, third = state, fourth = state1, fifth = state2)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?) {
    // third and fourth are read up front for every branch; branches 1, 3, 4, 5 and the fallback
    // use them as state1 and state.
    val state1 = this.third
    val state = this.fourth
    when (this.classId) {
      0 -> {
        val param0 = p1 as Boolean
        val trigger = this.first as DutyUiState
        val onFire = this.second as SosActions
        val button = this.third
        val rail = this.fourth
        val lifted = this.fifth as MutableState<Any?>
        button.value = false
        rail.value = false
        // The SOS only starts when the answer is true, no previous SOS exists and no confirmation
        // is in progress. Whatever the answer, both flags are cleared and lifted is set to true.
        if (param0 && (trigger.sos.last == null && trigger.sos.step !is SosStep.Confirming)
        ) {
          onFire.start()
        }
        lifted.value = true
      }
      1 -> {
        val raw = p1 as String
        val captured = CedulaBarcode.parse(raw)
        // A raw string that does not parse as an ID card barcode becomes a pass code with no fill,
        // so it ends in the "Otro código" message below.
        val decoded = if (captured != null) GateCode.IdCard(EntryGaps.toFill(captured)) else GateCode.Pass(raw)
        val fill = (decoded as? GateCode.IdCard)?.fill
        if (fill?.docNumber == null) {
          state1.value = "Otro código"
        } else {
          state.value = false
          state1.value = null
          val shift = this.first as List<KnownCourier>
          val remember = CourierBook.known(shift, fill.docNumber)
          val rut = Rut.asYouType(fill.docNumber)
          // The name comes from the card, then the remembered courier, then an empty string.
          // Company and companyOther keep the current draft's values and only fall back to the
          // remembered courier when those are null or blank.
          val name = fill.name ?: remember?.name ?: ""
          val current = this.fifth as CourierDraft
          val company = current.company ?: remember?.company
          val companyOther = current.companyOther.ifBlank { remember?.companyOther ?: "" }
          (this.second as (Any?) -> Any?).invoke(
            CourierDraft(company, companyOther, name, rut, CourierIdMethod.Escaneo, false)
          )
        }
      }
      2 -> {
        val param0 = p1 as String
        val seen = this.first as MutableState<Any?>
        val onFound = this.second as MutableState<Any?>
        val matched = this.third
        val visible = this.fourth
        val replace = this.fifth as MutableState<Any?>
        // Scans are ignored while this flag is false. It is set to false after a confirmed match,
        // so later scans do nothing until something sets it again.
        if (matched.value as Boolean) {
          val match = ParcelLabel.read(param0, visible.value as List<Nothing>, replace.value as List<Nothing>)
          val captured = match as? LabelReading.Found
          if (captured != null) {
            // A second reading of the same unit confirms it; a different one only selects it.
            if (captured.unit.id == seen.value as String?
            ) {
              matched.value = false
              (onFound.value as (Any?) -> Any?).invoke(captured)
            } else {
              seen.value = captured.unit.id
            }
          }
        }
      }
      3 -> {
        val shortcut = p1 as GateShortcut
        val counter = this.first as MutableIntState
        val step = this.second as MutableState<Any?>
        val entry = this.fifth as MutableState<Any?>
        // The counter goes up for every shortcut, including delivery and vehicle.
        counter.intValue = counter.intValue + 1
        if (shortcut == GateShortcut.DELIVERY) {
          state1.value = GatePage.Delivery
        } else if (shortcut == GateShortcut.VEHICULO) {
          state1.value = GatePage.Vehicle
        } else {
          // Any other shortcut opens the entry page from a fresh start: the shortcut is
          // remembered, any previous entry is dropped and the step goes back to Rut.
          state.value = shortcut
          entry.value = null
          step.value = EntryStep.Rut
          state1.value = GatePage.Entry
        }
      }
      4 -> {
        val draft = p1 as PorterDraft
        val actions = this.first as PorteriaActions
        val page = this.second as MutableState<Any?>
        val lifted = this.fifth as MutableState<Any?>
        actions.register.invoke(draft)
        state1.value = null
        state.value = null
        // Only an entry that was started from a shortcut sends the page back to Home; the shortcut
        // is cleared either way.
        if ((lifted.value as GateShortcut?) != null) {
          page.value = GatePage.Home
        }
        lifted.value = null
      }
      5 -> {
        val kind = p1 as String
        val ui = this.first as DutyUiState
        // The counter slot gets observationSent when the kind is "libro:observacion", and
        // incidentSent for any other kind.
        state1.value = kind
        (this.fifth as MutableIntState).intValue = (if (kind == "libro:observacion") ui.observationSent else ui.incidentSent)
        val param0 = state.value as String
        val entity = this.second as (Any?, Any?, Any?) -> Any?
        val device = ReportPageKt.OBSERVATION
        // The text is trimmed before it is measured. Example: 130 characters after trimming send
        // the first 120 as the title plus all 130; 80 characters send all 80 as the title and an
        // empty string.
        val text = param0.trim()
        // The first 120 characters are the title; the full text is only sent when it is longer.
        entity.invoke(text.take(120), (if (text.length > 120) text else ""), kind)
      }
      else -> {
        val draft = p1 as HouseholdChange
        val actions = this.second as HouseholdActions
        val status = this.fifth as MutableState<Any?>
        // Both states are cleared right away; the save result only reaches status once the
        // launched coroutine finishes.
        state1.value = null
        state.value = null
        (this.first as CoroutineScope).launch {
          status.value = actions.save(draft)
        }
      }
    }
  }
}
