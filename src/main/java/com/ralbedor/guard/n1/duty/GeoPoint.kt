package com.ralbedor.guard.n1.duty

/**
 * A position in degrees. The fix details (accuracy, speed, provider, capture time, mock flag) are
 * known only for a point read from the phone's location; a point from the server or a form
 * leaves them unset.
 */
data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Double? = null,
    val speedMps: Double? = null,
    val provider: String? = null,
    val recordedAtEpochMs: Long = 0L,
    val mocked: Boolean = false,
)

/** A usable position: finite coordinates within the earth's latitude and longitude ranges. */
fun isValid(point: GeoPoint): Boolean =
    point.latitude in -90.0..90.0 && point.longitude in -180.0..180.0
