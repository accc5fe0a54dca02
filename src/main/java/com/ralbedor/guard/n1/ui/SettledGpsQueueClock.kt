package com.ralbedor.guard.n1.ui

/** How long a nonzero waiting-GPS count must hold before it is emitted. */
internal const val GPS_QUEUE_SETTLE_MS = 60_000L
