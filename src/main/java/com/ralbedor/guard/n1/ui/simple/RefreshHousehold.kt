/*
 * Forwards a refresh request to the household actions.
 */
package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.ui.HouseholdActions

internal fun refreshHousehold(actions: HouseholdActions) {
  actions.refresh()
}
