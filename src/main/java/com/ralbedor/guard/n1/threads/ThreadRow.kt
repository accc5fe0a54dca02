package com.ralbedor.guard.n1.threads

import androidx.room.Entity

/**
 * A stored thread, scoped to its [accountId], with its per-thread sequence
 * checkpoints and the [syncedRev] it was last synced at.
 */
@Entity(tableName = "threads", primaryKeys = ["accountId", "threadKey"])
data class ThreadRow(
    val accountId: String,
    val threadKey: String,
    /** The server id, or null while it is not known. */
    val threadId: String? = null,
    val siteId: String? = null,
    /** Display label. */
    val label: String,
    val lastSeq: Long = 0,
    // Per-thread sequence checkpoints.
    val fetchedSeq: Long = 0,
    val guardDeliveredSeq: Long = 0,
    val guardReadSeq: Long = 0,
    val guardReadWantedSeq: Long = 0,
    val peerDeliveredSeq: Long = 0,
    val peerReadSeq: Long = 0,
    val peerReadByName: String? = null,
    val lastMessageAt: String? = null,
    val syncedRev: Long = 0,
)
