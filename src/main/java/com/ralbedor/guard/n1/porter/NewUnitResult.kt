package com.ralbedor.guard.n1.porter

/**
 * Outcome of asking for a new unit.
 */
sealed interface NewUnitResult {
    /** A selectable unit; [existed] is true when it was already present. */
    data class Ready(val unit: SiteUnit, val existed: Boolean) : NewUnitResult

    /** A request for [label] was made. */
    data class Requested(val label: String) : NewUnitResult

    /** No connection. */
    data object Offline : NewUnitResult

    /** Failed, with a [message] describing why. */
    data class Failed(val message: String) : NewUnitResult
}
