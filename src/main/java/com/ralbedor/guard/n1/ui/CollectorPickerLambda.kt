/*
 * Wraps one CollectorPicker call and its eight arguments in an object of type (Composer, Int) ->
 * Unit, so the call can be passed wherever a composable lambda is expected.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.ralbedor.guard.n1.ui.simple.CollectorPicker

public class CollectorPickerLambda(
  private val title: String?,
  private val subtitle: String?,
  private val onTitleChange: (String) -> Unit,
  private val code: String?,
  private val onCodeChange: (String) -> Unit,
  private val enabled: Boolean,
  private val error: String?,
  private val onDone: (String) -> Unit
) : (Composer, Int) -> Unit {
  /**
   * The incoming changed mask is ignored, and the callee always gets updateChangedFlags(1), a
   * fixed mask with only the lowest bit set.
   */
  public override fun invoke(composer: Composer, changed: Int): Unit {
    CollectorPicker(title, subtitle, onTitleChange, code, onCodeChange, enabled, error, onDone,
        composer, updateChangedFlags(1))
  }
}
