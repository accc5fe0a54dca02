package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * One acknowledged Post Order, sent back with the DAR.
 */
@Serializable
data class DarPostOrderAckDto(
    val orderId: String,
    val title: String,
    val ackedAt: String,
)
