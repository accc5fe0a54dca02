package com.ralbedor.guard.n1.location

/**
 * Why the duty's location sharing is not running. [stopsGps]: a service still running must stop.
 * [endsWatchdog]: nothing left to recover, so the watchdog ends.
 */
enum class GpsStopReason(val stopsGps: Boolean, val endsWatchdog: Boolean) {
    LocationPermission(false, false),
    LocationOff(false, false),
    StartRefused(false, false),
    SignedOut(true, false),
    ShiftEnded(true, true),
    ShiftClosed(true, true),
}
