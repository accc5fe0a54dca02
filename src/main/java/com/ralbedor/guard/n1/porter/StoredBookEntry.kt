/*
 * Holds a serializable, flat copy of a BookEntry: the secondary constructor swaps its typed fields
 * for their wire strings and spreads its optional stay into two plain fields.
 */
package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, and stayAllDay defaults to false, so encoded data that lacks
 * these fields still decodes.
 */
@Serializable
data class StoredBookEntry(
    val docType: String,
    val docNumber: String,
    val name: String,
    val plate: String? = null,
    val unitId: String? = null,
    val unitLabel: String? = null,
    val lastEnteredAtMs: Long,
    val frequent: Boolean,
    val visitKind: String? = null,
    val company: String? = null,
    val authorizedBy: String? = null,
    val authorizedResidentId: String? = null,
    val authorizedMethod: String? = null,
    val destinationArea: String? = null,
    val stayMinutes: Int? = null,
    val stayAllDay: Boolean = false,
) {
    /**
     * A null authorizedMethod, destinationArea or stay stays null here; for example, a null stay
     * gives null stayMinutes and false stayAllDay.
     */
    constructor(entry: BookEntry) : this(
        docType = entry.docType.wire,
        docNumber = entry.docNumber,
        name = entry.name,
        plate = entry.plate,
        unitId = entry.unitId,
        unitLabel = entry.unitLabel,
        lastEnteredAtMs = entry.lastEnteredAtMs,
        frequent = entry.frequent,
        visitKind = entry.kind.wire,
        company = entry.company,
        authorizedBy = entry.authorizedBy,
        authorizedResidentId = entry.authorizedResidentId,
        authorizedMethod = entry.authorizedMethod?.wire,
        destinationArea = entry.destinationArea?.wire,
        stayMinutes = entry.stay?.stayMinutes,
        stayAllDay = entry.stay?.stayAllDay ?: false,
    )
}
