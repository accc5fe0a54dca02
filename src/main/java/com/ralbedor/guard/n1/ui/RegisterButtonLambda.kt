/*
 * Wraps a RegisterButton call as a (Composer, Int) -> Unit. The changed mask is fixed at
 * construction and sent with its lowest bit set, so 4 becomes 5, while the invoke argument is
 * ignored.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

public class RegisterButtonLambda(
  private val primary: Boolean,
  private val busy: Boolean,
  private val onRegister: () -> Unit,
  private val changed: Int
) : (Composer, Int) -> Unit {
  public override fun invoke(composer: Composer, force: Int): Unit {
    RegisterButton(primary, busy, onRegister, composer, updateChangedFlags(changed or 1))
  }
}
