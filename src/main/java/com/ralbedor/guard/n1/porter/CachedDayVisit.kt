/*
 * Holds one cached record of a person's entry at a site, with optional exit, vehicle,
 * authorization and closing details, in a form kotlinx.serialization can encode and decode.
 */
package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from input and take those defaults; id, siteId,
 * personType, docType and enteredAt have none, so decoding fails without them.
 */
@Serializable
data class CachedDayVisit(
  val id: String,
  val siteId: String,
  val unitId: String? = null,
  val unitLabel: String? = null,
  val personType: String,
  val docType: String,
  val docNumber: String? = null,
  val name: String? = null,
  val enteredAt: String,
  val exitedAt: String? = null,
  val plate: String? = null,
  val rejected: Boolean = false,
  val voided: Boolean = false,
  val closedAt: String? = null,
  val autoClosed: Boolean = false,
  // Defaults to "visit"; only written out when it differs from that default.
  val visitKind: String = "visit",
  val company: String? = null,
  val authorizedBy: String? = null,
  val authorizedUnitLabel: String? = null,
  val authorizedMethod: String? = null,
  val authorizedDocType: String? = null,
  val authorizedDocNumber: String? = null,
  val expectedExitAt: String? = null,
)
