/*
 * Serializable body holding a single emoji value, which may be null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ThreadReactionPutDto(
    val emoji: String?,
)
