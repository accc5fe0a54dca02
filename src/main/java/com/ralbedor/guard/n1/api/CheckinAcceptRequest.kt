/*
 * Serializable check-in request; none of its six string fields has a default, so decoding needs
 * every key.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckinAcceptRequest(
    val clientEventId: String,
    val unitId: String,
    val docType: String,
    val docNumber: String,
    val name: String,
    val capturedAt: String,
)
