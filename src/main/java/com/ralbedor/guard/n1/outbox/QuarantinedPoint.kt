/*
 * Records one session location sample, keyed by sessionId and seq, with its quarantine reason and
 * time; @Serializable lets kotlinx.serialization encode it.
 */
package com.ralbedor.guard.n1.outbox

import kotlinx.serialization.Serializable

@Serializable
data class QuarantinedPoint(
    val sessionId: String,
    val seq: Long,
    val lat: Double,
    val lng: Double,
    val recordedAtEpochMs: Long,
    val reason: String,
    val quarantinedAtEpochMs: Long,
)
