/*
 * Wraps a CachedUnit list as one kotlinx-serializable object.
 */
package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

@Serializable
data class CachedUnits(val units: List<CachedUnit>)
