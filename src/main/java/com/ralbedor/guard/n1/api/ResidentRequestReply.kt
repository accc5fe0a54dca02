/*
 * Wraps one resident request as a serializable reply body.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ResidentRequestReply(
    val request: ResidentRequestDto
)
