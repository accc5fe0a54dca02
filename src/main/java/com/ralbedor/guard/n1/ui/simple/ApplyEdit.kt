/*
 * Sends one household change through the actions and stores the returned text in lastEdit; a null
 * result keeps the earlier text.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.MutableState

import com.ralbedor.guard.n1.porter.HouseholdChange
import com.ralbedor.guard.n1.ui.HouseholdActions

internal suspend fun applyEdit(
  actions: HouseholdActions,
  change: HouseholdChange,
  lastEdit: MutableState<String?>
) {
  val outcome: String? = actions.edit(change)
  if (outcome != null) lastEdit.value = outcome
}
