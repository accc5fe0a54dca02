package com.ralbedor.guard.n1.location

/** A question about GPS the app asks the guard once: precise location, or the battery exemption. */
enum class GpsAsk { PreciseLocation, BatteryExemption }
