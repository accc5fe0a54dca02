/*
 * Serializable request built from a scanned QR payload and a client event id, with an optional
 * access point that defaults to null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class VisitInvitationAdmitRequest(
    val qrPayload: String,
    val clientEventId: String,
    val accessPointId: String? = null,
)
