package com.ralbedor.guard.n1.porter

/**
 * One day-book row. [exitedAt] is null while the person has not left.
 */
data class PorterDayRow(
    val key: String,
    val name: String,
    val docLabel: String,
    val unitLabel: String?,
    val plate: String?,
    val enteredAt: String,
    val exitedAt: String?,
    val state: VisitDayState,
    val stage: PorterSyncStage,
    val closedAt: String?,
    val authorizer: Authorizer?,
    val docType: String,
    val docNumber: String,
    val visitKind: VisitKind,
    val company: String?,
) {
    /** The row's latest moment (entry, exit or closing), newest first in the day book. */
    val sortAt: Long
        get() = listOfNotNull(enteredAt, exitedAt, closedAt).maxOf { EntryGaps.instantOf(it) }
}
