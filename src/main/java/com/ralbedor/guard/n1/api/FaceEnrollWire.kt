/*
 * Serializable payload pairing a consent version with its acceptance time; decoding needs both
 * fields.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class FaceEnrollWire(
  val consentVersion: String,
  val acceptedAt: String,
) {
  /**
   * Callers passing only acceptedAt get a fixed consent version.
   */
  constructor(acceptedAt: String) : this(consentVersion = "rostro-borrador-2026-10-20", acceptedAt = acceptedAt)
}
