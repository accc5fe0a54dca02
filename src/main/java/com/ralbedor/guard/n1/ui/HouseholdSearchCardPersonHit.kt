/*
 * Holds the values for one matching person and draws them inside a column: first that person's
 * lines with the photo loader, then the register button, with primary, busy and onRegister passed
 * through unchanged.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.porter.HouseholdUnit

public class HouseholdSearchCardPersonHit(
  private val unit: HouseholdUnit,
  private val person: HouseholdPerson,
  private val photo: suspend (String, String?) -> ByteArray?,
  private val primary: Boolean,
  private val busy: Boolean,
  private val onRegister: () -> Unit
) {
  @Composable
  public fun ColumnScope.Content(): Unit {
    // Order matters in a column: the details sit above the button.
    PersonLines(unit, person, photo)
    RegisterButton(primary, busy, onRegister)
  }
}
