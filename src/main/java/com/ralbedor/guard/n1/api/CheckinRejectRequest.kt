/*
 * Serializable body holding one required reason string, which has no default value.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckinRejectRequest(
    val reason: String,
)
