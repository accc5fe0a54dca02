package com.ralbedor.guard.n1.outbox

/** How many queued rows of one table are held for the shift [shiftId]. */
data class HeldRows(
    val shiftId: String,
    val rowCount: Int,
)
