package com.ralbedor.guard.n1.location

/** Everything the watchdog looks at, kept separate from I/O so the decision stays a plain function. */
internal data class DutyGpsCheck(
    /** The duty we WERE running, or null if we were not on duty. */
    val duty: OpenDuty?,
    /** Who's signed in NOW, or null if nobody. */
    val signedInAccountId: String?,
    /** What the service itself reports. */
    val serviceRunning: Boolean,
    val locationPermission: Boolean,
    val locationEnabled: Boolean,
    /** Wall-clock time of the check. */
    val nowEpochMs: Long,
    /** False when background location is missing and the app is not in the foreground. */
    val startGetsLocation: Boolean,
    /** True when the credential store no longer holds a profile. */
    val sessionExpired: Boolean,
)
