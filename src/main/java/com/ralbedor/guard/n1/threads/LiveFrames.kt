package com.ralbedor.guard.n1.threads

import com.ralbedor.guard.n1.calls.CallFrame
import com.ralbedor.guard.n1.calls.CallFrame.Companion.text
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okio.BufferedSource

/** Reads the frames of the events stream and turns each one into the signal it carries. */
internal object LiveFrames {

    private val THREAD_EVENTS = setOf(
        "thread.message", "thread.read", "thread.changed", "thread.typing"
    )

    /**
     * The signal a frame carries, or null for a frame nobody listens to. Thread events name their
     * thread by `kind` and `subject` in the data; without a usable one they only say [ThreadSignal.Changed].
     */
    fun signal(event: String, data: String?): ThreadSignal? = when (event) {
        in THREAD_EVENTS -> {
            val ref = data?.let { runCatching { CallFrame.json.parseToJsonElement(it).jsonObject }.getOrNull() }?.let(::refOf)
            when {
                ref == null -> ThreadSignal.Changed
                event == "thread.typing" -> ThreadSignal.Typing(ref)
                else -> ThreadSignal.Moved(ref)
            }
        }
        "dispatch.changed" -> ThreadSignal.Dispatch
        "household.changed" -> ThreadSignal.Household
        "post_order.published" -> ThreadSignal.PostOrder
        else -> CallFrame.parse(event, data)?.let { ThreadSignal.Call(it) }
    }

    /** "guard"/"me" is the Central thread; "unit"/<unitId> a unit thread. */
    private fun refOf(o: JsonObject): ThreadRef? {
        val subject = o.text("subject")?.takeIf { it.isNotBlank() } ?: return null
        return when (o.text("kind")) {
            "guard" -> ThreadRef.Central
            "unit" -> ThreadRef.Unit(subject)
            else -> null
        }
    }

    /**
     * Minimal SSE parser: a blank line ends a frame, and only event: and data: fields are read;
     * other lines, such as comments, are skipped.
     */
    fun read(source: BufferedSource, onEvent: (String?, String?) -> Unit) {
        var event: String? = null
        val data = StringBuilder()
        while (true) {
            // Null means end of stream; a last frame not followed by a blank line is never
            // dispatched.
            val line = source.readUtf8Line() ?: break
            if (line.isEmpty()) {
                // A frame with neither an event nor data, such as a comment-only frame, is not
                // reported.
                if (event != null || data.isNotEmpty()) {
                    onEvent(event, data.toString().ifEmpty { null })
                }
                event = null
                data.setLength(0)
            } else if (line.startsWith("event:")) event = line.removePrefix("event:").trim()
            else if (line.startsWith("data:")) {
                // Several data lines in one frame are joined with '\n', e.g. "a" and "b" give
                // "a\nb".
                if (data.isNotEmpty()) data.append('\n')
                data.append(line.removePrefix("data:").trim())
            }
        }
    }
}
