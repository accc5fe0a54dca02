/*
 * Captures the four WhoComes arguments so that the call can be passed as a (Composer, Int) ->
 * Unit. invoke drops the incoming changed value and always passes updateChangedFlags(9), a fixed
 * mask.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.porter.HouseholdUnit

public class HouseholdSearchCardWhoComesLambda(
    private val unit: HouseholdUnit,
    private val primary: Boolean,
    private val photo: suspend (String, String?) -> ByteArray?,
    private val onSelect: (HouseholdPerson) -> Unit
) : (Composer, Int) -> Unit {
  public override fun invoke(composer: Composer, changed: Int): Unit {
    WhoComes(unit, primary, photo, onSelect, composer, updateChangedFlags(9))
  }
}
