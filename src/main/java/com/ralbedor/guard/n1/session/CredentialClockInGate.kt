package com.ralbedor.guard.n1.session

/** Whether the cached [GuardCredentialCard] lets the guard clock in; [Blocked] carries the reason. */
sealed class CredentialClockInGate {
    /**
     * A singleton, since allowing clock-in needs no details.
     */
    data object Allowed : CredentialClockInGate()

    /**
     * Carries the Spanish sentence for the revoked or the expired case.
     */
    data class Blocked(val message: String) : CredentialClockInGate()
}
