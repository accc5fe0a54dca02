/*
 * Adapts a HouseholdSearchCard call to an object of type (Composer, Int) -> Unit by capturing its
 * eight arguments. invoke ignores the incoming changed mask and always passes
 * updateChangedFlags(1), a fixed mask with only the lowest bit set.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.ralbedor.guard.n1.porter.HouseholdUnit

public class HouseholdSearchCardLambda(
  private val units: List<HouseholdUnit>,
  private val rosterAt: String?,
  private val rosterWarning: String?,
  private val busy: Boolean,
  private val onRegister: suspend (String, String, String?) -> Boolean,
  private val onRefreshRoster: () -> Unit,
  private val photo: suspend (String, String?) -> ByteArray?,
  private val formError: String?
) : (Composer, Int) -> Unit {
  public override fun invoke(composer: Composer, changed: Int): Unit {
    HouseholdSearchCard(units, rosterAt, rosterWarning, busy, onRegister, onRefreshRoster, photo, formError,
        composer, updateChangedFlags(1))
  }
}
