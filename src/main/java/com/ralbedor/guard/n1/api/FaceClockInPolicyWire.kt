/*
 * Decodes a face clock-in policy; absent fields become empty capture and false.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class FaceClockInPolicyWire(
  val capture: String = "",
  val secondLook: Boolean = false,
)
