package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Site-visit invitations list; an absent field decodes to an empty list.
 */
@Serializable
data class SiteVisitInvitationsResponse(
    val invitations: List<SiteVisitInvitationDto> = emptyList(),
)
