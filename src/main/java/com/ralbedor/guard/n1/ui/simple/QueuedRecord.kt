package com.ralbedor.guard.n1.ui.simple

/** A queued record: title, optional time, location, icon and capture time. */
data class QueuedRecord(
    val title: String,
    val at: String?,
    val where: String,
    val icon: Int,
    val takenAtMs: Long,
)
