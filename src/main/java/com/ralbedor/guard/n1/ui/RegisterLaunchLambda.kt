/*
 * Starts a registration for a chosen unit, person and optional vehicle. It marks the request in
 * flight and runs onRegister in scope with their ids. On success it records the person's name and
 * clears the search; on refusal it sets refused.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.porter.HouseholdVehicle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

public class RegisterLaunchLambda(
  private val scope: CoroutineScope,
  private val inFlight: MutableState<Boolean>,
  private val refused: MutableState<Boolean>,
  private val onRegister: suspend (String, String, String?) -> Boolean,
  private val registered: MutableState<Registered?>,
  private val query: MutableState<String>
) : (HouseholdUnit, HouseholdPerson, HouseholdVehicle?) -> Unit {
  public override fun invoke(
    unit: HouseholdUnit,
    person: HouseholdPerson,
    vehicle: HouseholdVehicle?
  ): Unit {
    // Drops taps while a registration is pending, so callers sharing this inFlight state run at
    // most one onRegister at a time.
    if (inFlight.value) return
    inFlight.value = true
    // Resets an earlier refusal before the new attempt, so the warning reflects only this result.
    refused.value = false
    scope.launch {
      try {
        val ok = onRegister.invoke(unit.unitId, person.id, vehicle?.id)
        if (ok) {
          registered.value = Registered(person.fullName)
          query.value = ""
        } else {
          refused.value = true
        }
      } finally {
        // This is in finally, so a thrown or cancelled call still clears the in-flight flag.
        inFlight.value = false
      }
    }
  }
}
