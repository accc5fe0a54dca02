/*
 * One courier sighting at atEpochMs, where rut, name and both company fields may each be null.
 */
package com.ralbedor.guard.n1.parcel

data class CourierSighting(
    val rut: String?,
    val name: String?,
    val company: CourierCompany?,
    val companyOther: String?,
    val atEpochMs: Long,
)
