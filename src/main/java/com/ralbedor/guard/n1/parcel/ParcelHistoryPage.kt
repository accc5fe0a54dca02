/*
 * One history page: parcels, an optional next cursor, and bands.
 */
package com.ralbedor.guard.n1.parcel

data class ParcelHistoryPage(
    val parcels: ArrayList<*>,
    val nextCursor: String?,
    val bands: List<*>,
)
