package com.ralbedor.guard.n1.ui

/**
 * State of closing a patrol round, with the headline and detail text shown for it.
 */
internal sealed interface RoundClose {
    val stage: SyncStage
    val headline: String
    val detail: String

    /** The close is queued; [detail] says why. */
    data class Waiting(override val detail: String) : RoundClose {
        override val stage = SyncStage.Queued
        override val headline = "Ronda en cola"
    }

    /** The close is being sent to the server. */
    data object Sending : RoundClose {
        override val stage = SyncStage.Sending
        override val headline = "Cerrando ronda"
        override val detail = "Enviando el cierre al servidor."
    }

    /** Closed-complete: confirmed, nothing left behind. */
    data object Confirmed : RoundClose {
        override val stage = SyncStage.Confirmed
        override val headline = "Ronda completada"
        override val detail = "El servidor confirmó el cierre."
    }

    /**
     * Closed-incomplete: the server confirmed the close with points left or skipped.
     */
    data class ClosedIncomplete(val pointsLeft: Int, val skipped: Int) : RoundClose {
        /**
         * Still the Confirmed stage, because the server accepted the close; only the headline and
         * detail mark it as incomplete.
         */
        override val stage = SyncStage.Confirmed
        /**
         * Missing points outrank skipped ones in the headline, even when both are present.
         */
        override val headline =
            if (pointsLeft > 0) "Ronda cerrada incompleta" else "Ronda cerrada con omitidos"
        /**
         * Missing points come before skipped ones, and zero counts drop out. Example: pointsLeft
         * 2, skipped 1 gives "Faltan 2 puntos · 1 omitido".
         */
        val summary = listOfNotNull(
            if (pointsLeft > 0) {
                if (pointsLeft == 1) "Falta 1 punto" else "Faltan $pointsLeft puntos"
            } else {
                null
            },
            if (skipped > 0) {
                if (skipped == 1) "1 omitido" else "$skipped omitidos"
            } else {
                null
            },
        ).joinToString(" · ")
        override val detail = "$summary. El servidor confirmó el cierre."
    }

    /** The close was not accepted; [detail] says why. */
    data class Refused(override val detail: String) : RoundClose {
        /**
         * Unconfirmed, unlike the Queued stage of Waiting, because the server did not accept this
         * close.
         */
        override val stage = SyncStage.Unconfirmed
        override val headline = "Ronda no cerrada"
    }

}
