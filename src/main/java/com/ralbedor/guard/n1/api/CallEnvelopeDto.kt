/*
 * Serializable wrapper whose optional call defaults to null when the key is missing.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class CallEnvelopeDto(val call: CallDto? = null)
