package com.ralbedor.guard.n1.outbox

import androidx.room.Entity

/**
 * Local state of a resident SOS alert received on this device.
 *
 * Primary key is [dispatchId]. Queries that select or mutate rows by [accountId] only match rows
 * whose [accountId] is not blank.
 */
@Entity(
  tableName = "resident_sos_alerts",
  primaryKeys = ["dispatchId"],
)
/**
 * attempts and lastError track delivery retries. Receipt confirmation resets attempts to 0.
 * Receipt confirmation, ack confirmation and ack capture each clear lastError.
 */
data class ResidentSosAlertEntity(
  val dispatchId: String,
  val accountId: String,
  val siteId: String,
  val incidentId: String?,
  val title: String,
  val instructions: String,
  val serverStatus: String,
  /** Device-local receipt instant, epoch ms. */
  val receivedOnPhoneAtEpochMs: Long,
  /** Whether the server confirmed it received this alert; also set when the ack is confirmed. */
  val receiptConfirmed: Boolean,
  /**
   * Epoch ms at which the ack was captured on this device, or null if not yet. Only set once,
   * and never after [ackConfirmedAt] has been set.
   */
  val ackCapturedAtEpochMs: Long?,
  /** The server's ack confirmation time; null until the ack is confirmed. */
  val ackConfirmedAt: String?,
  val attempts: Int,
  val lastError: String?,
)
