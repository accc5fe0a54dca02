package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState

/* Stores the value in the state; the second variant also remembers it as an asked session. */
internal class LogbookPhotoStripLambda1(
  private val value: String,
  private val state: MutableState<String>,
  private val classId: Int,
) : Function0<Unit> {
  override operator fun invoke() {
    when (classId) {
      0 -> {
        state.value = value
      }

      else -> {
        // Both variants set the state first. Only this variant also adds the value to
        // fullScreenAskedSessions.
        state.value = value
        (fullScreenAskedSessions).add(value)
      }
    }
  }
}
