/*
 * Runs one of several no-argument callbacks, picked by classId. Each one either passes the current
 * string in state to function, or passes a fixed place or day choice to it. Some of the
 * fixed-choice ids clear the shared flag in state first.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.day.DayChoice

/** Zero-argument callbacks of the duty screen; [classId] picks which one runs. */
class DutyScreenLambda14(
  val function: (Any?) -> Any?,
  val state: MutableState<Any?>,
  val classId: Int
) : () -> Unit {


  override fun invoke() {
    when (this.classId) {
      0 -> {
        val value = this.state.value as DutyPlace
        val formatter = DutyHomeKt.CLOCK_FORMAT
        // Porteria is only offered when it is not the current place already.
        val place = if (value == DutyPlace.Porteria) null else DutyPlace.Porteria
        if (place != null) {
          this.function.invoke(place)
        }
      }
      1 -> {
        this.function.invoke(this.state.value as String)
      }
      2 -> {
        // The flag is cleared before the callback runs, so the callback already sees it as false.
        // Id 7 and the fallback branch do the same with Today and Yesterday.
        this.state.value = false
        this.function.invoke(DutyPlace.Libro)
      }
      3 -> {
        this.function.invoke(this.state.value as String)
      }
      4 -> {
        this.function.invoke(this.state.value as String)
      }
      5 -> {
        val requestDetails = VisitFormKt.PhotoFlowSaver
        this.function.invoke(this.state.value as String)
      }
      6 -> {
        val requestDetails = VisitFormKt.PhotoFlowSaver
        this.function.invoke(this.state.value as String)
      }
      7 -> {
        this.state.value = false
        this.function.invoke(DayChoice.Today)
      }
      else -> {
        // Any classId other than 0 to 7 ends up here, so it always selects Yesterday.
        this.state.value = false
        this.function.invoke(DayChoice.Yesterday)
      }
    }
  }
}
