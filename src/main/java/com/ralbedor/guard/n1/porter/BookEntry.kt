package com.ralbedor.guard.n1.porter

/**
 * One row in a visitor book.
 */
data class BookEntry(
    val docType: DocType,
    val docNumber: String,
    val name: String,
    val plate: String?,
    val unitId: String?,
    val unitLabel: String?,
    /** Time of the most recent entry, in milliseconds. */
    val lastEnteredAtMs: Long,
    val frequent: Boolean,
    val kind: VisitKind,
    val company: String?,
    val authorizedBy: String?,
    val authorizedResidentId: String?,
    val authorizedMethod: AuthMethod?,
    val destinationArea: DestinationArea?,
    val stay: ExpectedStay?,
)
