package com.ralbedor.guard.n1.threads

/** A location attached to a message. */
data class LocationUi(val lat: Double, val lng: Double, val accuracyM: Double?)
