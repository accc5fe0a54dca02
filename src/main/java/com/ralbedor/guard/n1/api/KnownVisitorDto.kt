/*
 * Holds a known visitor's record for kotlinx.serialization; only name is required, and other
 * fields become null when absent.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * A missing stayAllDay decodes as false rather than null.
 */
@Serializable
data class KnownVisitorDto(
    val name: String,
    val plate: String? = null,
    val unitId: String? = null,
    val unitLabel: String? = null,
    val lastEnteredAt: String? = null,
    val company: String? = null,
    val authorizedBy: String? = null,
    val visitKind: String? = null,
    val authorizedResidentId: String? = null,
    val authorizedMethod: String? = null,
    val destinationArea: String? = null,
    val stayMinutes: Int? = null,
    val stayAllDay: Boolean = false,
)
