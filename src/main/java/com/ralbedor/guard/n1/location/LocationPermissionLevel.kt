package com.ralbedor.guard.n1.location

/** The location permission the guard granted: none, approximate only, or precise. */
enum class LocationPermissionLevel { None, Approximate, Precise }
