/*
 * Serializable record of a resident request that repeats the create fields and adds id, site,
 * requester, receipt time and status, all as strings.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Only the four nullable fields default to null, so decoding tolerates their absence while every
 * other key must be present.
 */
@Serializable
data class ResidentRequestDto(
    val id: String,
    val siteId: String,
    val unitId: String,
    val unitLabel: String? = null,
    val requestedBy: String,
    val clientEventId: String,
    val displayName: String,
    val email: String,
    val capturedAt: String,
    val receivedAt: String,
    val status: String,
    val decidedAt: String? = null,
    val decisionNote: String? = null,
    val inviteId: String? = null,
)
