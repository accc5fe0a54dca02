/*
 * Courier fields with defaults, so a bare CourierDraft() has no company, blank text, Manual method
 * and refused false.
 */
package com.ralbedor.guard.n1.parcel

data class CourierDraft(
    val company: CourierCompany? = null,
    val companyOther: String = "",
    val name: String = "",
    val rut: String = "",
    val method: CourierIdMethod = CourierIdMethod.Manual,
    val refused: Boolean = false,
)
