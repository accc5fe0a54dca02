package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Outcome of a position batch: counts of accepted and duplicate points,
 * plus the per-index rejections.
 */
@Serializable
data class PositionBatchResult(
  val accepted: Int,
  val duplicates: Int,
  val rejected: List<PositionBatchRejected> = emptyList(),
)
