/*
 * Serializable holder for an item id, which defaults to null when absent.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class HouseholdItemId(
    val id: String? = null
)
