/*
 * Pins GuardErrorText's sentences. A 401 reads as wrong credentials for Login but as an expired
 * session for other operations. A server code picks the reason before the HTTP status does, and
 * the same code can map differently per operation. The lockout and 429 texts carry the wait time.
 */
package com.ralbedor.guard.n1.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class GuardErrorTextTest {
    @Test
    fun loginFailuresAreNotReadAsAnExpiredSession() {
        assertEquals(
            "No se pudo iniciar sesión: correo o contraseña incorrectos, revísalos e intenta de nuevo.",
            GuardErrorText.sentence(GuardOp.Login, 401, null),
        )
        assertEquals(
            "${GuardOp.Shift.failure}: la sesión venció, vuelve a iniciar sesión.",
            GuardErrorText.sentence(GuardOp.Shift, 401, null),
        )
        // 61 seconds reads as 2 minutes, so a partial minute counts as a whole one.
        assertEquals(
            "Demasiados intentos. Espera 2 minutos y vuelve a intentarlo.",
            GuardErrorText.loginLockout(61),
        )
    }

    @Test
    fun serverCodesPickTheReasonBeforeTheStatusFallback() {
        assertEquals("el turno ya terminó", GuardErrorText.reason(GuardOp.ClockIn, 409, "shift_ended", null))
        // Different codes on different operations can give the same reason, while shift_ended on
        // PatrolStart, next, gets the more general shift-changed text.
        assertEquals("el turno ya terminó", GuardErrorText.reason(GuardOp.PatrolStart, 409, "duty_session_not_active", null))
        assertEquals(
            "el turno cambió en el servidor, actualiza e intenta de nuevo",
            GuardErrorText.reason(GuardOp.PatrolStart, 409, "shift_ended", null),
        )
        // Only the clock-in leaves out the written reason for an entry outside the fence.
        assertEquals("estás fuera del radio del edificio", GuardErrorText.reason(GuardOp.ClockIn, 403, "outside geofence", null))
        assertEquals(
            "estás fuera del radio del edificio, escribe el motivo para tu supervisor",
            GuardErrorText.reason(GuardOp.Override, 403, "outside_geofence", null),
        )
        // The code is empty, so the 429 status chooses the reason, and the last argument, 30, is
        // shown as the seconds to wait.
        assertEquals("el servidor está ocupado, intenta de nuevo en 30 segundos", GuardErrorText.reason(GuardOp.Site, 429, "", 30))
    }
}
