package com.ralbedor.guard.n1.patrol

/**
 * Value holder for a round's progress: its stops, how many are done out of the total, and the
 * unconfirmed and skipped counts. The argument order is stops, done, total, unconfirmed,
 * skipped; the two trailing counts are easy to swap.
 */
data class PatrolProgress(
    val stops: List<PatrolStop>,
    val done: Int,
    val total: Int,
    val unconfirmed: Int,
    val skipped: Int,
)
