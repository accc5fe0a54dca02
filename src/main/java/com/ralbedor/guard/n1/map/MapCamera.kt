/*
 * Map view state: a center point in world pixels plus a fractional zoom level.
 */
package com.ralbedor.guard.n1.map

data class MapCamera(val center: WorldPx, val zoom: Double)
