/*
 * Serializable result of starting a patrol run; when decoding, startedAt and guardId may be absent
 * and then default to null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class PatrolStartResultDto(
    val runId: String,
    val siteId: String,
    val routeId: String,
    val status: String,
    val startedAt: String? = null,
    val guardId: String? = null,
)
