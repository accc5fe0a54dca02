package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.session.SignOutNotice

/**
 * Spanish guard-facing error copy.
 *
 * Every guard-facing failure carries a plain-language sentence naming what
 * happened AND the next step, never the bare backend `error` code. Backend
 * error codes are matched in the response body and otherwise phrased by status.
 */
object GuardErrorText {
    /**
     * This matches the code with either an underscore or a space.
     */
    private val OUTSIDE_FENCE = Regex("outside[_ ]geofence")
    private val SHIFT_NOT_ASSIGNED = Regex("shift_not_assigned")
    private val SESSION_NOT_ACTIVE = Regex("duty_session_not_active")
    private val SHIFT_ENDED = Regex("shift_ended")
    private val SHIFT_CANCELLED = Regex("shift_cancelled")
    private val OUTSIDE_WINDOW = Regex("outside_clock_in_window")
    private val MARKED_BY_SUPERVISOR = Regex("attendance_marked_by_supervisor")

    fun sentence(op: GuardOp, status: Int, detail: String?): String {
        // This caller has no server wait to phrase, so a login 429 gets "a few minutes".
        if (op == GuardOp.Login && status == 429) return loginLockout(null)
        // A null detail becomes empty, so no code pattern matches and the status alone picks the
        // reason.
        return "${op.failure}: ${reason(op, status, detail ?: "", null)}."
    }

    /** Uses the error's retry-after hint when the server sent one. */
    fun sentence(op: GuardOp, error: ApiResult.Err): String =
        if (op == GuardOp.Login && error.status == 429) {
            loginLockout(error.retryAfterSeconds)
        } else {
            "${op.failure}: ${reason(op, error.status, error.message, error.retryAfterSeconds)}."
        }

    /** The login lockout is phrased in whole minutes, rounded up. */
    fun loginLockout(retryAfterSeconds: Long?): String {
        // Rounds up to whole minutes: 60 s gives 1, 61 s gives 2. A zero, negative or missing hint
        // falls back to "unos minutos".
        val minutes = retryAfterSeconds?.takeIf { it > 0 }?.let { (it + 59) / 60 }
        val wait = when {
            minutes == null -> "unos minutos"
            minutes == 1L -> "1 minuto"
            else -> "$minutes minutos"
        }
        return "Demasiados intentos. Espera $wait y vuelve a intentarlo."
    }

    /**
     * Plain reason for the status, no trailing period.
     */
    fun reason(op: GuardOp, status: Int, detail: String, retryAfter: Long?): String = when {
        // A negative status is read as no server response and takes priority over every other
        // case.
        status < 0 -> "sin conexión con el servidor, revisa la red e intenta de nuevo"
        // The login cases must stay above the general 401 check, or bad credentials would read as
        // an expired session.
        op == GuardOp.Login && status == 401 -> "correo o contraseña incorrectos, revísalos e intenta de nuevo"
        op == GuardOp.Login && status == 400 -> "escribe tu correo y tu contraseña"
        op == GuardOp.Login && status == 404 -> "este servidor no tiene inicio de sesión, avisa a tu supervisor"
        status == 401 -> "la sesión venció, vuelve a iniciar sesión"
        op == GuardOp.ClockIn && status == 409 && SHIFT_NOT_ASSIGNED.containsMatchIn(detail) ->
            "este turno no está asignado a tu cuenta, pide a tu supervisor que te lo asigne"

        // Two different ops and codes share one sentence here.
        status == 409 &&
            ((op == GuardOp.ClockIn && SHIFT_ENDED.containsMatchIn(detail)) ||
                (op == GuardOp.PatrolStart && SESSION_NOT_ACTIVE.containsMatchIn(detail))) ->
            "el turno ya terminó"

        op == GuardOp.ClockIn && status == 409 && SHIFT_CANCELLED.containsMatchIn(detail) ->
            "este turno fue cancelado, pregunta a tu supervisor por tu próximo turno"

        op == GuardOp.ClockIn && status == 409 && MARKED_BY_SUPERVISOR.containsMatchIn(detail) ->
            "tu supervisor ya registró y cerró este turno, pídele que lo revise"

        op == GuardOp.ClockIn && status == 409 && OUTSIDE_WINDOW.containsMatchIn(detail) ->
            "fuera del horario de entrada"
        // This must stay above the general fence check: a clock-in outside the fence omits the
        // request for a written reason.
        op == GuardOp.ClockIn && status == 403 && OUTSIDE_FENCE.containsMatchIn(detail) ->
            "estás fuera del radio del edificio"
        status == 403 && OUTSIDE_FENCE.containsMatchIn(detail) ->
            "estás fuera del radio del edificio, escribe el motivo para tu supervisor"
        status == 403 -> "tu cuenta no tiene permiso para esta acción, pídelo a tu supervisor"
        status == 404 -> "el servidor no encontró este registro, avisa a tu supervisor"
        // This is the fallback for any 409 whose detail matched none of the codes above, so the
        // specific 409 checks must stay before it.
        status == 409 -> "el turno cambió en el servidor, actualiza e intenta de nuevo"
        status == 400 || status == 422 -> "datos rechazados, revisa y reintenta"
        // A wait under a minute is named in seconds, a longer one reads as a few
        // minutes, and no hint at all reads as "later".
        status == 429 -> retryAfter?.let {
            // For example, 30 gives "en 30 segundos" and 90 gives "en unos minutos".
            if (it < 60) {
                "el servidor está ocupado, intenta de nuevo en $it segundos"
            } else {
                "el servidor está ocupado, intenta de nuevo en unos minutos"
            }
        } ?: "el servidor está ocupado, intenta de nuevo más tarde"
        status == 408 -> "el servidor está ocupado, intenta de nuevo en unos minutos"
        status >= 500 -> "el servidor tuvo un problema, intenta de nuevo en unos minutos"
        else -> "respuesta inesperada del servidor, intenta de nuevo y si sigue igual avisa a tu supervisor"
    }

    /** Title for the sign-out notice. */
    fun signOutTitle(notice: SignOutNotice): String = when (notice) {
        SignOutNotice.SessionExpired -> "Tu sesión venció, vuelve a entrar"
        // This shares its title with SessionExpired; only the body tells them apart.
        SignOutNotice.SessionExpiredOnDuty -> "Tu sesión venció, vuelve a entrar"
        SignOutNotice.LogoutNotConfirmed -> "Saliste de este teléfono"
        SignOutNotice.SignedOutOnDuty -> "Saliste, turno abierto"
    }

    /** Body for the sign-out notice, naming the recovery step. */
    fun signOutNotice(notice: SignOutNotice): String = when (notice) {
        SignOutNotice.SessionExpired ->
            "Tu sesión venció: vuelve a iniciar sesión."

        SignOutNotice.SessionExpiredOnDuty ->
            "Tu turno sigue abierto y tu ubicación se guarda en el teléfono: vuelve a entrar para enviarla."

        SignOutNotice.LogoutNotConfirmed ->
            "Saliste. El servidor no lo confirmó: tu sesión puede seguir activa, avisa a tu supervisor."

        SignOutNotice.SignedOutOnDuty ->
            "El GPS se apagó: vuelve a entrar y avisa a tu supervisor, el servidor aún no registra tu salida."
    }
}
