package com.ralbedor.guard.n1.patrol

data class PatrolRoute constructor(
    val id: String,
    val siteId: String,
    val name: String,
    val checkpoints: List<Checkpoint>,
) {
    /** Checkpoints sorted by declared [order]. */
    fun orderedCheckpoints(): List<Checkpoint> = checkpoints.sortedBy { it.order }

    /**
     * Resolve a scanned code to a [Checkpoint]. Tries, in order:
     * 1. [Checkpoint.qrPayload] match, ignoring case
     * 2. normalized [Checkpoint.nfcUid] match
     * 3. [Checkpoint.id] match, ignoring case
     * 4. [CheckpointQr.signedCheckpointId] → checkpoint [Checkpoint.id]
     * 5. `scg://checkpoint/` link whose first part is [siteId] and second part a checkpoint id
     */
    fun findByPayload(payload: String): Checkpoint? {
        if (payload.isEmpty()) return null
        orderedCheckpoints().firstOrNull { it.qrPayload.equals(payload, ignoreCase = true) }?.let { return it }
        val norm = compactTag(payload)
        val byUid = orderedCheckpoints().firstOrNull { cp ->
            val u = cp.nfcUid?.let { compactTag(it) }
            !u.isNullOrEmpty() && u == norm
        }
        if (byUid != null) return byUid
        orderedCheckpoints().firstOrNull { it.id.equals(payload, ignoreCase = true) }?.let { return it }
        CheckpointQr.signedCheckpointId(payload)?.let { cid ->
            return orderedCheckpoints().firstOrNull { it.id == cid }
        }
        val trimmed = payload.trim()
        if (trimmed.startsWith("scg://checkpoint/")) {
            val rest = trimmed.removePrefix("scg://checkpoint/")
            val parts = rest.split(*charArrayOf())
            if (parts.size >= 2) {
                val tenant = parts[0]
                val cp = parts[1]
                if (tenant == siteId) {
                    orderedCheckpoints().firstOrNull { it.id == cp }?.let { return it }
                }
            }
        }
        return null
    }
}
