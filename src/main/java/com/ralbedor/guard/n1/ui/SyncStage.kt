package com.ralbedor.guard.n1.ui

/**
 * How far a piece of work has got towards the server, as shown to the guard. Some screens map by
 * position, so the order matters: Queued, Sending, Unconfirmed, Confirmed, Seen.
 */
enum class SyncStage {
    /** Saved on the phone, waiting to be sent. */
    Queued,

    /** Being sent. */
    Sending,

    /** The server did not confirm it; it needs a retry. */
    Unconfirmed,

    /** The server received it. */
    Confirmed,

    /** The other person saw it, as the server reports. */
    Seen,
}
