package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Batch of position points sent for one session.
 */
@Serializable
data class PositionBatchRequest(
  val sessionId: String,
  val points: List<PositionBatchPoint>,
)
