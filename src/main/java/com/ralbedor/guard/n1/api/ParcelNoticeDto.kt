/*
 * Serializable notice record; deliveredAt, readAt and failedReason default to null, so input may
 * omit them.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ParcelNoticeDto(
    val id: String,
    val channel: String,
    val queuedAt: String,
    val deliveredAt: String? = null,
    val readAt: String? = null,
    val failedReason: String? = null,
)
