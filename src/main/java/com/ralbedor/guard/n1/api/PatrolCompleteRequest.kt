/*
 * Serializable payload whose capture-time string and millisecond age are optional, both defaulting
 * to null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class PatrolCompleteRequest(
    val capturedAt: String? = null,
    val ageMs: Long? = null,
)
