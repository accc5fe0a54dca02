package com.ralbedor.guard.n1.threads

/** A message draft of one of the supported kinds. */
sealed interface Draft {

    data class Text(val body: String, val replyToSeq: Long? = null) : Draft

    data class Photo(val mediaClientId: String, val body: String = "") : Draft

    data class Document(val mediaClientId: String, val fileName: String) : Draft

    /**
     * The generated equals still compares these same three fields, so equal drafts always hash
     * alike.
     */
    data class Audio(val durationMs: Long, val mediaClientId: String, val waveform: String) : Draft {
        // Hashed and printed in the order mediaClientId, durationMs, waveform.
        override fun hashCode(): Int =
            (mediaClientId.hashCode() * 31 + durationMs.hashCode()) * 31 + waveform.hashCode()

        /**
         * Printed field order differs from constructor order, so reading this output positionally
         * mismatches parameters.
         */
        override fun toString(): String =
            "Audio(mediaClientId=$mediaClientId, durationMs=$durationMs, waveform=$waveform)"
    }

    data class Location(val lat: Double, val lng: Double, val accuracyM: Double?) : Draft

    data class Quick(val quick: QuickReply, val replyToSeq: Long? = null) : Draft
}
