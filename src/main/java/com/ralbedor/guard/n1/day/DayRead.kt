package com.ralbedor.guard.n1.day

/**
 * The load state of one past day's read: still loading, failed, or shown with
 * its value.
 */
sealed interface DayRead {
    data object Loading : DayRead
    data object Failed : DayRead
    data class Shown(val value: Any?) : DayRead

    /**
     * Only a Shown value is transformed; Loading and Failed pass through unchanged.
     */
    fun map(transform: (Any?) -> Any?): DayRead = when (this) {
        Loading -> Loading
        Failed -> Failed
        is Shown -> Shown(transform(value))
    }
}
