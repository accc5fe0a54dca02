/*
 * Carries one guard shift through kotlinx.serialization: site, optional post, shift times,
 * cancellation details and the clock-in window.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, and status then becomes scheduled.
 */
@Serializable
data class GuardShiftDto(
    val id: String,
    val siteId: String,
    val siteName: String? = null,
    val postId: String? = null,
    val postName: String? = null,
    val startsAt: String,
    val endsAt: String,
    val status: String = "scheduled",
    val cancelledAt: String? = null,
    val cancelReason: String? = null,
    val clockInOpensAt: String,
    val clockInClosesAt: String,
)
