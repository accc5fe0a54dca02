package com.ralbedor.guard.n1.porter

/** Where a locally saved gate event stands with the server; [storage] is its syncState column. */
enum class PorterSyncStage(val storage: String) {
    Local("LOCAL"),
    Sending("SENDING"),
    Confirmed("CONFIRMED"),
    Attention("ATTENTION");

    companion object {
        /** An unknown stored value reads as [Local]: still to be sent. */
        fun fromStorage(syncState: String?): PorterSyncStage =
            entries.firstOrNull { it.storage == syncState } ?: Local

        /** Not yet settled: neither confirmed nor waiting on the guard's attention. */
        fun isOpen(syncState: String?): Boolean =
            syncState != Confirmed.storage && syncState != Attention.storage
    }
}
