/*
 * Defines RECENT_WINDOW, a file-level Duration constant of 24 hours.
 */
@file:JvmName("GateVisitsKt")

package com.ralbedor.guard.n1.porter

import java.time.Duration

val RECENT_WINDOW = Duration.ofHours(24)
