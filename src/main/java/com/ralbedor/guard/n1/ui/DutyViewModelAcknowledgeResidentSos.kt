package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Acknowledge SOS warga: simpan permintaan ack secara lokal, lalu flush kalau akun masih sama.
 */
suspend fun DutyViewModel.acknowledgeResidentSos(account: String, dispatchId: String) {
    val saved = withContext(Dispatchers.IO) {
        // Gagal menyimpan ⇒ dianggap belum tersimpan.
        runCatching {
            residentSos.requestAck(account, dispatchId, System.currentTimeMillis())
        }.getOrDefault(false)
    }
    // Flush only when the ack request was stored and the same account is still active.
    if (saved && accountId() == account) flushResidentSos(account)
}
