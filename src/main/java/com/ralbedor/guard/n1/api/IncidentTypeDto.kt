/*
 * Serializable record in which key and label must be supplied, while id and active fall back to
 * defaults.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class IncidentTypeDto(
  val id: String = "",
  val key: String,
  val label: String,
  val active: Boolean = true,
)
