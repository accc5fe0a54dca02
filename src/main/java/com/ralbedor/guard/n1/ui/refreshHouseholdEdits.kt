package com.ralbedor.guard.n1.ui

import java.time.Instant

/** Refreshes the household feed for the owned duty, then prunes local household
 *  edits older than its cursor less [HOUSEHOLD_OVERLAP_MS]. Does nothing without
 *  an owned duty. */
internal suspend fun refreshHouseholdEdits(model: DutyViewModel) {
    model.ownedDuty() ?: return
    // Refresh first so the cursor read below is the new one.
    model.porteria.refreshHousehold()
    // A missing or unparsable cursor skips pruning.
    val since = model.porteria.state.value.householdAt ?: return
    val sinceMs =
        runCatching { Instant.parse(since).toEpochMilli() }.getOrNull() ?: return
    // Cutoff is 1,800,000 ms before the cursor: a cursor of 12:00:00Z gives 11:30:00Z.
    model.householdEdits.pruneEditsNotSeenAndNotSince(sinceMs - HOUSEHOLD_OVERLAP_MS)
}

// How far before the household cursor edits are still kept when pruning.
internal const val HOUSEHOLD_OVERLAP_MS = 30 * 60_000L
