/*
 * Binds one person to onSelect and calls it with that person's id when invoked.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.porter.HouseholdPerson

public class WhoComesIdLambda(
  private val onSelect: (String) -> Unit,
  private val person: HouseholdPerson
) : () -> Unit {
  public override fun invoke(): Unit {
    onSelect.invoke(person.id)
  }
}
