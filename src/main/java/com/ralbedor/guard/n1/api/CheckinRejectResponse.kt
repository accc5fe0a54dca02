/*
 * Serializable wrapper around one VisitorCheckinDto; the checkin field has no default, so it is
 * required.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckinRejectResponse(
    val checkin: VisitorCheckinDto,
)
