package com.ralbedor.guard.n1.outbox

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The household-edit outbox row. Fields are carried as serialized JSON in [fieldsJson] and
 *  [previousJson]. */
@Entity(tableName = "household_edit_outbox")
data class HouseholdEditEntity(
    @PrimaryKey val clientId: String,
    val accountId: String,
    val siteId: String,
    val unitId: String,
    val op: String,
    val itemRef: String?,
    val fieldsJson: String?,
    val previousJson: String?,
    val createdAtEpochMs: Long,
    val syncState: String,
    val attempts: Int,
    val lastError: String?,
    val serverItemId: String?,
    val confirmedAtEpochMs: Long?,
)
