/*
 * Serializable request naming the site and route on which to start a patrol.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class StartPatrolRequest(
    val siteId: String,
    val routeId: String,
    val dutySessionId: String? = null,
    val sessionId: String? = null,
    val clientSessionId: String? = null,
    val capturedAt: String? = null,
    val ageMs: Long? = null
)
