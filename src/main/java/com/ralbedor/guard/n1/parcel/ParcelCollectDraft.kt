/*
 * Carries a parcel key with a required collector name and optional collector details.
 */
package com.ralbedor.guard.n1.parcel

data class ParcelCollectDraft(
    val parcelKey: String,
    val collectorName: String,
    val collectorRut: String?,
    val collectorNote: String?,
)
