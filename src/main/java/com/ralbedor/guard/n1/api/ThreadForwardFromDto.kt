/*
 * Identifies a forward's source by kind and subject strings plus a Long seq.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ThreadForwardFromDto(
    val kind: String,
    val subject: String,
    val seq: Long,
)
