/*
 * An authorized visit for one unit, with optional document and plate and a validity window.
 */
package com.ralbedor.guard.n1.porter

data class AuthorizedVisit(
    val id: String,
    val unitId: String,
    val unitLabel: String,
    val visitorName: String,
    val docType: DocType?,
    val docNumber: String?,
    val plate: String?,
    val validFrom: String,
    val validUntil: String,
    val fromDesk: Boolean,
)
