/*
 * Binds one person to onSelect and passes the whole HouseholdPerson, not just its id, when
 * invoked.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.porter.HouseholdPerson

public class WhoComesPersonLambda(
  private val onSelect: (HouseholdPerson) -> Unit,
  private val person: HouseholdPerson
) : () -> Unit {
  public override fun invoke(): Unit {
    onSelect.invoke(person)
  }
}
