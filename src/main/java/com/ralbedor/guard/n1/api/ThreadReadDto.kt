/*
 * Serializable body with a Long readSeq that has no default, so decoding fails if it is absent.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ThreadReadDto(
    val readSeq: Long,
)
