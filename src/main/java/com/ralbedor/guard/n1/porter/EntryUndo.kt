package com.ralbedor.guard.n1.porter

/** The state of undoing a recorded entry or exit. */
sealed interface EntryUndo {
    /** An entry or exit of a local visit that can still be undone. */
    data class Offered(
        val visitLocalId: String,
        val label: String,
        val atEpochMs: Long,
        val exit: Boolean,
        val doc: DocLine,
    ) : EntryUndo

    /**
     * The entry or exit was undone. It holds no offer, so nothing remains to retry.
     */
    data object Undone : EntryUndo

    /** The undo of [offer] is in progress. */
    data class Sending(val offer: Offered) : EntryUndo

    /** The undo was refused; [retry] is the offer to try again, if any. */
    data class Refused(val words: String, val retry: Offered?) : EntryUndo
}
