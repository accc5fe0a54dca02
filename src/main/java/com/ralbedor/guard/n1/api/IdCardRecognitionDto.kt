/*
 * Holds a serializable found flag with an optional rut and name, all defaulted so decoding works
 * when fields are absent.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class IdCardRecognitionDto(
  val found: Boolean = false,
  val rut: String? = null,
  val name: String? = null,
)
