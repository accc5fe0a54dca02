/*
 * Serializable forward payload that nests a ThreadForwardFromDto; dutySessionId may be absent and
 * then defaults to null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ThreadForwardDto(
    val clientMessageId: String,
    val capturedAt: String,
    val dutySessionId: String? = null,
    val from: ThreadForwardFromDto,
)
