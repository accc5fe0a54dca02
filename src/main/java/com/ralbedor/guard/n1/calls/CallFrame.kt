package com.ralbedor.guard.n1.calls

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Call frames: call state updates and WebRTC signalling messages.
sealed interface CallFrame {
    val fromGuard: Boolean

    data class State(
        val callId: String,
        override val fromGuard: Boolean,
        val mode: CallMode,
        val state: String,
        val fromName: String,
        val endReason: String?,
    ) : CallFrame

    data class Signal(
        val callId: String,
        override val fromGuard: Boolean,
        val signal: String,
        val data: JsonElement,
    ) : CallFrame

    companion object {
        /**
         * Unknown keys are ignored, and lenient parsing also accepts input that strict JSON would
         * reject, such as unquoted strings.
         */
        val json = Json { ignoreUnknownKeys = true; isLenient = true }
        /**
         * Membership checks against these sets are exact and case-sensitive, so "Ringing" is not
         * in STATES.
         */
        val STATES = setOf("ringing", "active", "ended")
        val SIGNALS = setOf("offer", "answer", "ice")

        // String content under key k, or null when missing or not a string.
        fun JsonObject.text(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
