package com.ralbedor.guard.n1.calls

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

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

        /**
         * The frame of a `call.state` or `call.signal` event, or null when the event is another
         * one or its data lacks the call id, a known state or signal, or (for a signal) the data.
         */
        fun parse(event: String, data: String?): CallFrame? {
            val o = data?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() } ?: return null
            val callId = o.text("callId")?.takeIf { it.isNotBlank() } ?: return null
            val fromGuard = (o["fromGuard"] as? JsonPrimitive)?.booleanOrNull ?: false
            return when (event) {
                "call.state" -> {
                    val state = o.text("state")?.takeIf { it in STATES } ?: return null
                    State(callId, fromGuard, CallMode.from(o.text("mode")) ?: CallMode.Voice, state,
                        o.text("fromName").orEmpty(), o.text("endReason"))
                }
                "call.signal" -> {
                    val signal = o.text("signal")?.takeIf { it in SIGNALS } ?: return null
                    Signal(callId, fromGuard, signal, o["data"] ?: return null)
                }
                else -> null
            }
        }
    }
}
