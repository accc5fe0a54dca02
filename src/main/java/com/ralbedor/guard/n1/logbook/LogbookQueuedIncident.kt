package com.ralbedor.guard.n1.logbook

import com.ralbedor.guard.n1.porter.PorterSyncStage

/**
 * A logged incident currently in the offline Porter queue, shown as a [LogbookRow]
 * with its queue [stage].
 *
 * [typeLabel] is the display-ready incident type label.
 *
 * [capturedAt] is when the incident was recorded on this device.
 */
data class LogbookQueuedIncident(
    val clientEventId: String,
    val siteId: String,
    val title: String,
    val notes: String,
    val typeLabel: String,
    val capturedAt: String,
    val stage: PorterSyncStage,
)
