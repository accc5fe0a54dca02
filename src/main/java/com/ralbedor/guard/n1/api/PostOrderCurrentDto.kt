/*
 * Serializable current site order with acknowledgement state; omitted acked decodes as false, and
 * omitted publishedAt, ackedAt and ackedSessionId decode as null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class PostOrderCurrentDto(
    val id: String,
    val siteId: String,
    val version: Int,
    val title: String,
    val body: String,
    val publishedAt: String? = null,
    val acked: Boolean = false,
    val ackedAt: String? = null,
    val ackedSessionId: String? = null,
    val guardId: String,
)
