package com.ralbedor.guard.n1.ui

/** A source of queue counts that has not been read yet (DutyUiState.queueUnread). */
enum class QueueSource {
    /** The counts saved on the phone, read at start-up. */
    StartupDisk,
}
