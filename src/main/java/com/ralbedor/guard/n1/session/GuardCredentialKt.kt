package com.ralbedor.guard.n1.session

import com.ralbedor.guard.n1.time.ChileTime
import java.time.LocalDate

/** Whether the cached [GuardCredentialCard] lets the guard clock in. A revoked credential is
 * blocked, and so is one whose expiry date is missing, unparseable, or before [today]. */
fun GuardCredentialCard.clockInGate(today: LocalDate = ChileTime.today()): CredentialClockInGate {
    // Revocation is checked first, so a credential that is both revoked and expired reports
    // revoked.
    if (credential.revoked) {
        return CredentialClockInGate.Blocked("Tu credencial está revocada. No puedes entrar de servicio.")
    }
    val expiresOn = runCatching { LocalDate.parse(credential.expiresOn) }.getOrNull()
    // isBefore is strict, so a credential expiring today still allows clock-in.
    return if (expiresOn == null || expiresOn.isBefore(today)) {
        CredentialClockInGate.Blocked("Tu credencial está vencida. No puedes entrar de servicio.")
    } else {
        CredentialClockInGate.Allowed
    }
}
