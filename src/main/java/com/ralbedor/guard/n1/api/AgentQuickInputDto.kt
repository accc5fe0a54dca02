/*
 * Serializable payload holding an action name and its JSON object arguments, tagged by a kind
 * string.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AgentQuickInputDto(
    val kind: String,
    val action: String,
    val args: JsonObject,
) {
    /**
     * Sets kind to "quick", so callers supply only action and args.
     */
    constructor(action: String, args: JsonObject) : this(kind = "quick", action = action, args = args)
}
