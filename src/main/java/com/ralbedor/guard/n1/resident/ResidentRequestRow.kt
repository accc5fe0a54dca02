/*
 * One resident request ready for display, with its key, contact details, optional unit label and
 * note, capture time, porter sync stage and decision.
 */
package com.ralbedor.guard.n1.resident

import com.ralbedor.guard.n1.porter.PorterSyncStage

data class ResidentRequestRow(
    val key: String,
    val displayName: String,
    val email: String,
    val unitLabel: String?,
    val capturedAt: String,
    val stage: PorterSyncStage,
    val decision: ResidentDecision,
    val note: String?,
)
