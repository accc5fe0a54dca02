package com.ralbedor.guard.n1.sync

/** What a heartbeat reports of location: on duty, location permission held, location switched on. */
data class PhoneLocationState(val onDuty: Boolean, val permitted: Boolean, val enabled: Boolean)
