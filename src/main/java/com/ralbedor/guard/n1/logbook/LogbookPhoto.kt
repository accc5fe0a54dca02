/*
 * Records a Logbook photo's file path, SHA-256 digest text and size in bytes.
 */
package com.ralbedor.guard.n1.logbook

data class LogbookPhoto(
    val path: String,
    val sha256: String,
    val sizeBytes: Long,
)
