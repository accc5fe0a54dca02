/*
 * Carries one unit edit: operation, item reference, new and previous fields.
 */
package com.ralbedor.guard.n1.porter

data class HouseholdChange(
    val unitId: String,
    val op: HouseholdOp,
    val itemRef: String?,
    val fields: HouseholdFields?,
    val previous: HouseholdFields?,
)
