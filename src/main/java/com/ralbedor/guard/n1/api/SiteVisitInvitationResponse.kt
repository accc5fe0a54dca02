/*
 * Wraps one site-visit invitation for kotlinx.serialization decoding and encoding.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * The invitation field has no default, so decoding fails when it is missing.
 */
@Serializable
data class SiteVisitInvitationResponse(
    val invitation: SiteVisitInvitationDto,
)
