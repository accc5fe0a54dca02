/*
 * Serializable record of one unit within a site; payloads without active, createdAt or review
 * decode to their defaults.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class SiteUnitDto(
    val id: String,
    val siteId: String,
    val label: String,
    val active: Boolean = true,
    val createdAt: String? = null,
    val review: String = "confirmed",
)
