/*
 * Serializable request for starting an agent turn, with an optional conversation id, a client turn
 * id, quick input and an AI provider name.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * conversationId has no default value, so the default Json configuration requires the key in
 * incoming data, even when its value is null.
 */
@Serializable
data class AgentStartTurnDto(
    val conversationId: String?,
    val clientTurnId: String,
    val input: AgentQuickInputDto,
    val aiProvider: String,
) {
    // Builds a request without a conversation id (conversationId stays null).
    constructor(clientTurnId: String, input: AgentQuickInputDto, aiProvider: String)
        : this(
            conversationId = null,
            clientTurnId = clientTurnId,
            input = input,
            aiProvider = aiProvider,
        )
}
