package com.ralbedor.guard.n1.evidence

/** A captured photo: its file [path], its [sha256] digest,
 *  its capture time and its size in bytes. */
data class CapturedPhoto(
    val path: String,
    val sha256: String,
    val capturedTimeEpochMs: Long,
    val sizeBytes: Long
)
