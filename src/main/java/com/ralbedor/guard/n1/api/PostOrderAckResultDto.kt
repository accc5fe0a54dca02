/*
 * Serializable acknowledgement result; decoding needs orderId and ackedAt, while omitted ok and
 * acked fields default to true.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class PostOrderAckResultDto(
    val ok: Boolean = true,
    val orderId: String,
    val title: String? = null,
    val version: Int? = null,
    val guardId: String? = null,
    val sessionId: String? = null,
    val ackedAt: String,
    val acked: Boolean = true,
)
