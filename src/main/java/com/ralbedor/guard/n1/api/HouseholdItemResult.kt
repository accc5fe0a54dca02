/*
 * Serializable wrapper that nests a required HouseholdItemId under the item property.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class HouseholdItemResult(
    val item: HouseholdItemId
)
