/*
 * Models each queue list row as either a single record or a labeled count.
 */
package com.ralbedor.guard.n1.ui.simple

sealed interface QueuedLine {
    data class Record(
        val record: QueuedRecord,
    ) : QueuedLine

    data class Others(
        val label: String,
        val count: Int,
    ) : QueuedLine
}
