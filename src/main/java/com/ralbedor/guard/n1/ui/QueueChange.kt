package com.ralbedor.guard.n1.ui

/**
 * A change reported for the queues; [QueueCounts.reduce] folds it into the counts.
 */
sealed interface QueueChange {
    /** The guard signed out: every count goes back to zero. */
    data object SignedOut : QueueChange

    /** The patrol was reset: its queue reads as empty. */
    data object PatrolReset : QueueChange

    /** A count observed for one kind of queue, stored as given. */
    data class Observed(val kind: QueueKind, val count: Int) : QueueChange
}
