package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.threads.ThreadRef

// Returns whether anything was actually committed: the caller flushes the
// outbox only on success — a failed save left nothing to send.
internal suspend fun ThreadsViewModel.savePhoto(
    acct: String, ref: ThreadRef, photo: CapturedPhoto, duty: ThreadDuty,
): Boolean {
    return try {
        repo.sendPhoto(acct, 
            ref,
            photo,
            caption = "",
            siteId = duty.siteId,
            sessionId = duty.dutySessionId,
            nowMs = System.currentTimeMillis(),
            myLabel = unitLabel(ref),
        )
        // Reached only when sendPhoto returned without throwing.
        true
    } catch (e: Throwable) {
        // Any throwable, cancellation included, counts as not saved, so the caller skips the
        // flush.
        false
    }
}
