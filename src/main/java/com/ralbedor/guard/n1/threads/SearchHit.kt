package com.ralbedor.guard.n1.threads

/**
 * One search row — message metadata plus the raw author + stamp strings.
 */
data class SearchHit(
    val seq: Long,
    val mine: Boolean,
    val author: String?,
    val text: String,
    val stamp: String,
)
