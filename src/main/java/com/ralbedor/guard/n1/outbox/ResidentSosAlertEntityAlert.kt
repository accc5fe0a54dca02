/*
 * Converts a stored SOS alert row into the app's ResidentSosAlert model, copying each field by
 * name without changing any value, so code outside the database works only with the alert model.
 */
package com.ralbedor.guard.n1.outbox

import com.ralbedor.guard.n1.residentsos.ResidentSosAlert

fun ResidentSosAlertEntity.toAlert(): ResidentSosAlert =
    ResidentSosAlert(
      dispatchId = dispatchId,
      accountId = accountId,
      siteId = siteId,
      incidentId = incidentId,
      title = title,
      instructions = instructions,
      serverStatus = serverStatus,
      receivedOnPhoneAtEpochMs = receivedOnPhoneAtEpochMs,
      receiptConfirmed = receiptConfirmed,
      ackCapturedAtEpochMs = ackCapturedAtEpochMs,
      ackConfirmedAt = ackConfirmedAt,
      attempts = attempts,
      lastError = lastError,
    )
