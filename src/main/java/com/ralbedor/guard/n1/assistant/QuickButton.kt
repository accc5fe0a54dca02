package com.ralbedor.guard.n1.assistant

import kotlinx.serialization.json.JsonObject

/** A tappable button in the assistant's offer. */
data class QuickButton(
    val id: String,
    val label: String,
    val args: JsonObject)
