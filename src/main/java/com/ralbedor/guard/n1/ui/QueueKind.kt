package com.ralbedor.guard.n1.ui

/** The kinds of queued work counted in [QueueCounts], indexed by ordinal. */
enum class QueueKind {
    Checkpoints,
    Incidents,
    OrderAcks,
    Visits,
    Parcels,
    Logbook,
    ResidentRequests,
    Photos,
    Messages,

    /** Queued GPS positions. */
    Gps,

    /** The current round's queued marks. */
    Patrol,
}
