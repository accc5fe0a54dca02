/*
 * Serializable access point record; a missing note decodes as null and a missing active flag as
 * true.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class AccessPointDto(
    val id: String,
    val siteId: String,
    val name: String,
    val note: String? = null,
    val active: Boolean = true,
)
