/*
 * Adds client and site ids, creation time, sync stage, and a nullable server item id and
 * confirmation time to a unit change.
 */
package com.ralbedor.guard.n1.porter

data class HouseholdEdit(
    val clientId: String,
    val siteId: String,
    val unitId: String,
    val op: HouseholdOp,
    val itemRef: String?,
    val fields: HouseholdFields?,
    val previous: HouseholdFields?,
    val createdAtMs: Long,
    val stage: PorterSyncStage,
    val serverItemId: String?,
    val confirmedAtMs: Long?,
)
