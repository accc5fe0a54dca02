/*
 * Serializable notice; startsAt and endsAt may be missing and then decode as null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class BuildingNoticeDto(
    val id: String,
    val title: String,
    val body: String,
    val startsAt: String? = null,
    val endsAt: String? = null,
    val publishedAt: String,
)
