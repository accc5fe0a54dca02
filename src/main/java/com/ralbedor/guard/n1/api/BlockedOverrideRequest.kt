/*
 * Serializable body with a required blocked entry id and reason.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class BlockedOverrideRequest(val blockedEntryId: String, val reason: String)
