package com.ralbedor.guard.n1.ui

/**
 * Where the shift screen's read came from: the server now, the phone's saved read, still
 * loading, or failed.
 */
sealed interface ShiftsRead {
    /** Read from the server now. */
    data object Server : ShiftsRead

    /** The phone's saved read, saved at [savedAtEpochMs]. */
    data class Phone(val savedAtEpochMs: Long) : ShiftsRead

    /** Still loading. */
    data object Loading : ShiftsRead

    /** No usable read anywhere; [offline] when the device was offline. */
    data class Failed(val offline: Boolean) : ShiftsRead
}
