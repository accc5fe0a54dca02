package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Wraps the resident request list sent under the requests key.
 */
@Serializable
data class ResidentRequestsResponse(
    // Missing in the payload means no pending requests.
    val requests: List<ResidentRequestDto> = emptyList()
)
