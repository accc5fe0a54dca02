package com.ralbedor.guard.n1.calls

/**
 * A call with voice only or with video; [wire] is the server's `mode` string.
 */
enum class CallMode(val wire: String) {
    Voice("voice"),
    Video("video"),
    ;

    companion object {
        /** The mode for a wire string, or null when it is missing or unknown. */
        fun from(value: String?): CallMode? = entries.firstOrNull { it.wire == value }
    }
}
