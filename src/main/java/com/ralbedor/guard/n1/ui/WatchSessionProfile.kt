package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each profile's load is applied before the next profile is handled.
 */
internal suspend fun DutyViewModel.watchSessionProfile() =
    sessionProfile.collect { profile ->
        // Read the durable startup state off the main thread, then apply it.
        val disk = withContext(Dispatchers.IO) { loadStartupDisk(profile) }
        applyStartupDisk(profile, disk)
    }
