package com.ralbedor.guard.n1.patrol

object CheckpointQr {
    /** Returns the checkpoint id carried in a signed five-part payload, or null if the payload is not one. */
    fun signedCheckpointId(payload: String): String? {
        val parts = payload.split(*charArrayOf())
        if (parts.size == 5 && parts[0] == "" && parts.all { it.isNotEmpty() }) return parts[2]
        return null
    }
}
