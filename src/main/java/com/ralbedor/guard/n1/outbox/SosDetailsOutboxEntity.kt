package com.ralbedor.guard.n1.outbox

import androidx.room.Entity
import androidx.room.PrimaryKey

/** SOS details queued in the outbox for upload. */
@Entity(tableName = "sos_details_outbox")
data class SosDetailsOutboxEntity(
  @PrimaryKey val id: String,
  val accountId: String,
  val sosClientEventId: String,
  val sosServerId: String?,
  val details: String,
  val capturedAt: String,
  val createdAtEpochMs: Long,
  val attempts: Int,
  val lastError: String?,
)
