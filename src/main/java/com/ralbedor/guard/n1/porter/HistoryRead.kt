package com.ralbedor.guard.n1.porter

/** Load state of a history read, with the cursor for the next page when shown. */
sealed interface HistoryRead<out T> {
    /**
     * Only Shown has a value to transform; its cursor and more state carry over unchanged.
     */
    fun <R> map(transform: (T) -> R): HistoryRead<R> = when (this) {
        is Loading -> Loading
        is Failed -> Failed
        is Shown -> Shown(transform(value), nextCursor, more)
    }

    data object Loading : HistoryRead<Nothing>
    data class Shown<out T>(
        val value: T,
        val nextCursor: String?,
        val more: MoreRead,
    ) : HistoryRead<T> {
        /**
         * The two-argument form starts the paging state at MoreRead.Idle.
         */
        constructor(value: T, nextCursor: String?) : this(value, nextCursor, MoreRead.Idle)
    }
    data object Failed : HistoryRead<Nothing>
}
