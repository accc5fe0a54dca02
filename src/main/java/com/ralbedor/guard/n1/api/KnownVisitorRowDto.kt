/*
 * Holds one known visitor's record: identity document, name, optional plate and unit, last entry
 * time as a string, and visit authorization and stay details.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Only docType, docNumber, name and lastEnteredAt have no defaults, so decoding fails if any is
 * missing; the other fields fall back to null or false.
 */
@Serializable
data class KnownVisitorRowDto(
  val docType: String,
  val docNumber: String,
  val name: String,
  val plate: String? = null,
  val unitId: String? = null,
  val unitLabel: String? = null,
  val lastEnteredAt: String,
  val frequent: Boolean = false,
  val company: String? = null,
  val authorizedBy: String? = null,
  val visitKind: String? = null,
  val authorizedResidentId: String? = null,
  val authorizedMethod: String? = null,
  val destinationArea: String? = null,
  val stayMinutes: Int? = null,
  val stayAllDay: Boolean = false,
)
