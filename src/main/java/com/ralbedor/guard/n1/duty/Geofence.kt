package com.ralbedor.guard.n1.duty

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A site's circle: [center] and [radiusMeters].
 */
data class Geofence(
    val center: GeoPoint,
    val radiusMeters: Double,
) {
    /** Whether [point] lies within the circle; a point exactly on the edge counts as inside. */
    fun contains(point: GeoPoint): Boolean = distanceMeters(center, point) <= radiusMeters

    companion object {
        /** Mean earth radius in meters. */
        private const val EARTH_RADIUS_M = 6_371_000.0

        /** Great-circle (haversine) distance in meters between [a] and [b] on a spherical earth. */
        fun distanceMeters(a: GeoPoint, b: GeoPoint): Double {
            val dLat = Math.toRadians(b.latitude - a.latitude)
            val dLng = Math.toRadians(b.longitude - a.longitude)
            val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLng / 2) * sin(dLng / 2)
            // Rounding can push h a hair above 1 for antipodal points; asin needs at most 1.
            return 2 * EARTH_RADIUS_M * asin(min(1.0, sqrt(h)))
        }
    }
}
