package com.ralbedor.guard.n1.porter

/**
 * Identifies one pass scan: the scanned QR, the site, the client event id and when it happened.
 * [unanswered] marks a scan that got no answer.
 */
data class PassScanId(
    val qr: String,
    val site: String,
    val clientEventId: String,
    val atEpochMs: Long,
    val unanswered: Boolean,
)
