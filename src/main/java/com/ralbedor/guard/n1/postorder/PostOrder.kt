/*
 * Serializable snapshot of one versioned post order for a site, with optional publish time and
 * acknowledgement details that default to unacknowledged.
 */
package com.ralbedor.guard.n1.postorder

import kotlinx.serialization.Serializable

@Serializable
data class PostOrder(
    val id: String,
    val siteId: String,
    val version: Int,
    val title: String,
    val body: String,
    val publishedAt: String? = null,
    val acked: Boolean = false,
    val ackedAt: String? = null,
    val ackedSessionId: String? = null,
    val guardId: String? = null
)
