package com.ralbedor.guard.n1.calls

/** Why a call ended. */
enum class CallEnd {
    /** We hung up. */
    Me,
    Unanswered,
    Missed,
    Declined,
    /** Central hung up. */
    HungUp,
    /** The media link dropped during the call. */
    Lost,
    Failed,
    Busy,
    NoMic,
    /** The server no longer has this call. */
    Gone,
    /** The call went on in another session of this guard. */
    SessionReplaced;

    companion object {
        /** The end named by the server's `endReason`. */
        fun from(reason: String?, outgoing: Boolean): CallEnd = when (reason) {
            "failed" -> Failed
            "busy" -> Busy
            "declined" -> Declined
            "missed", "unanswered" -> Unanswered
            // A ringing call called off: by Central when it is ours, or before we answered.
            "cancelled" -> if (outgoing) Declined else Missed
            else -> HungUp
        }
    }
}
