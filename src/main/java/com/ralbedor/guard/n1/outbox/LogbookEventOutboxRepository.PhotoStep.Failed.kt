package com.ralbedor.guard.n1.outbox

/** The photo step failed with the given status and message. */
data class Failed(val status: Int, val message: String) : PhotoStep
