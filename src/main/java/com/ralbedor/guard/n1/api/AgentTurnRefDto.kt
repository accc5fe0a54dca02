package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/** Reference to a turn within a conversation; seq is optional and defaults to 0. */
@Serializable
data class AgentTurnRefDto(
    val conversationId: String,
    val turnId: String,
    val seq: Int = 0,
)
