package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Cuerpo plano `{ error, message, attemptsLeft? }` de una respuesta de error.
 */
@Serializable
data class ErrorBody(
  val error: String? = null,
  val message: String? = null,
  val attemptsLeft: Int? = null,
)
