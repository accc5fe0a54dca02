package com.ralbedor.guard.n1.ui

/**
 * The server link's state for the banner over the list: reachable, unreachable since a given
 * moment, or restored at a given moment.
 */
sealed interface ServerLink {
    /** The server answers. */
    data object Reachable : ServerLink

    /** The server has not answered since [sinceMs]. */
    data class Unreachable(val sinceMs: Long) : ServerLink

    /** The link came back at [atMs] after a downtime. */
    data class Restored(val atMs: Long) : ServerLink
}
