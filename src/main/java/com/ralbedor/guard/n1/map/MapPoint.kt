/*
 * A map marker with its order, latitude and longitude, an optional radius and a mark.
 */
package com.ralbedor.guard.n1.map

data class MapPoint(val order: Int, val lat: Double, val lng: Double, val radiusM: Double?, val mark: PointMark)
