package com.ralbedor.guard.n1.outbox

object HeldDutyWork {

    /**
     * How a held duty stands once its predecessor has been looked at: one closed type, one switch.
     *
     *  • [Kept] — some hold remains, so the duty can't drain yet. It carries the duty's [UnsentDutyWork].
     *  • [Released] — the hold is gone, and the duty belongs to the session named by [Released.sessionId].
     *  • [Waiting] — nothing is settled yet.
     */
    internal sealed interface Settled {

        data class Kept(val unsent: UnsentDutyWork) : Settled

        /**
         * Equal whenever the session ids match.
         */
        data class Released(val sessionId: String) : Settled

        /**
         * One shared instance, so every waiting result is the same object.
         */
        data object Waiting : Settled
    }
}
