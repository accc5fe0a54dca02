package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * A single rejected point in a position batch, identified by its index
 * in the request and, optionally, its sequence number.
 */
@Serializable
data class PositionBatchRejected(
  val index: Int,
  val seq: Long? = null,
  val reason: String,
)
