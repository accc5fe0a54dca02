/*
 * Courier record with a required rut and name, optional company fields and an Int seen count.
 */
package com.ralbedor.guard.n1.parcel

data class KnownCourier(
    val rut: String,
    val name: String,
    val company: CourierCompany?,
    val companyOther: String?,
    val seen: Int,
)
