package com.ralbedor.guard.n1.calls

/** Voice or video call; [wire] is the name the server uses. */
enum class CallMode(val wire: String) {
    Voice("voice"),
    Video("video");

    companion object {
        /** The mode named [wire], or null for a missing or unknown name. */
        fun from(wire: String?): CallMode? = entries.firstOrNull { it.wire == wire }
    }
}
