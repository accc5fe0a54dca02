/*
 * Holds one count per queue kind, indexed by ordinal, and derives new counts from queue changes
 * without altering the current value.
 */
package com.ralbedor.guard.n1.ui

/** Contagens por [QueueKind], indexadas pelo ordinal. */
@JvmInline
value class QueueCounts(val counts: List<Int>) {

    /**
     * Negatives, such as the -1 entries of Unread, read as zero. The list needs an entry for every
     * kind, or this throws.
     */
    operator fun get(kind: QueueKind): Int = counts[kind.ordinal].coerceAtLeast(0)

    /** `when` exaustivo sobre [QueueChange]: uma variante nova sem tratamento não compila. */
    fun reduce(change: QueueChange): QueueCounts = when (change) {
        QueueChange.SignedOut -> Empty
        // A patrol reset is handled as observing zero Patrol items.
        QueueChange.PatrolReset -> reduce(QueueChange.Observed(QueueKind.Patrol, 0))
        is QueueChange.Observed -> QueueCounts(counts.toMutableList().also {
            it[change.kind.ordinal] = change.count.coerceAtLeast(0)
        })
    }

    companion object {
        val Empty = QueueCounts(List(QueueKind.entries.size) { 0 })

        /** `-1` marca uma contagem ainda não lida; [get] conta-a como zero. */
        val Unread = QueueCounts(List(QueueKind.entries.size) { -1 })
    }
}
