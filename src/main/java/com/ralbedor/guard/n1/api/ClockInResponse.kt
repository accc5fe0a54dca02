/*
 * Holds the decoded result of a clock-in request: session, site, guard and shift identifiers, plus
 * lateness, override, integrity and face-check outcomes.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes; absent IDs become
 * empty strings, late becomes false, and the others become null.
 */
@Serializable
data class ClockInResponse(
    val id: String? = null,
    val sessionId: String = "",
    val siteId: String = "",
    val guardId: String = "",
    val shiftId: String? = null,
    val postId: String? = null,
    val clockInAt: String? = null,
    val late: Boolean = false,
    val minutesLate: Int? = null,
    val active: Boolean? = null,
    val overrideUsed: Boolean? = null,
    val requestId: String? = null,
    val status: String? = null,
    val message: String? = null,
    val overrideApprovedBy: String? = null,
    val integrityStatus: String? = null,
    val faceStatus: String? = null,
    val faceVerified: Boolean? = null
)
