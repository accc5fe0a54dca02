/*
 * Serializable body with one required reason string; decoding fails if it is absent.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ParcelVoidRequest(val reason: String)
