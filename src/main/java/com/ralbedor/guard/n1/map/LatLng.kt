package com.ralbedor.guard.n1.map

/** A position in degrees. */
data class LatLng(val lat: Double, val lng: Double)
