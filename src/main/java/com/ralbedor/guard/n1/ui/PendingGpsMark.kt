package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.patrol.GpsMarkPlan

/**
 * A patrol GPS mark waiting to be uploaded: the [plan] as captured, and [reason] as its note,
 * or null when there is none.
 */
data class PendingGpsMark(val plan: GpsMarkPlan, val reason: String?)
