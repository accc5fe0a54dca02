package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

/**
 * Cached entry for one access point. `name` is the display label; `note` is optional.
 */
@Serializable
data class CachedAccessPoint(val id: String, val name: String, val note: String? = null)
