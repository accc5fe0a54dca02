/*
 * Serializable record for one scheduled round, linking a site and route to its time, status and
 * optional run and completion details.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * When decoding, absent fields with defaults take them (assignedTo becomes "shift"), while a
 * missing field without a default fails.
 */
@Serializable
data class GuardRoundDto(
    val scheduleId: String,
    val siteId: String,
    val siteName: String? = null,
    val routeId: String,
    val routeName: String? = null,
    val name: String,
    val scheduledAt: String,
    val status: String,
    val runId: String? = null,
    val completedAt: String? = null,
    val assignedTo: String = "shift",
)
