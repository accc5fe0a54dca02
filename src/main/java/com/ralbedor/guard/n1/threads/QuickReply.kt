package com.ralbedor.guard.n1.threads

/** A reply sent with one tap: [code] goes on the wire as the message's `quick`, [label] is shown. */
enum class QuickReply(val code: String, val label: String) {
    NeedSupport("need_support", "Necesito apoyo");

    companion object {
        /** The quick reply of a wire [code], or null for an unknown one. */
        fun of(code: String?): QuickReply? = entries.firstOrNull { it.code == code }
    }
}
