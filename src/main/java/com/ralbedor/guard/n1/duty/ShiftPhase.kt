package com.ralbedor.guard.n1.duty

/**
 * Where the guard stands in the shift, as the screens show it. Derived from the [DutySession] and
 * the closed-shift id (DutyUiState.phase).
 */
enum class ShiftPhase {
    /** No shift in progress. */
    OffDuty,

    /** Clocked in; the server has not confirmed it yet. */
    ClockInUnconfirmed,

    /** Clocked in and confirmed. */
    OnDuty,

    /** Clocked out; the clock-out has not reached the server yet. */
    ClockOutPending,

    /** The shift is closed and its summary can be shown. */
    Closed,

    /** Signed in without a site: the server assigns none ("Sin Inmuebles Asignados"). */
    NoAssignment,

    /** Signed in without a site, and the shifts could not be read from the server. */
    Offline,

    /** Signed in without a site while the shifts are still being read. */
    Loading,
    ;

    /** A shift is being worked, confirmed or not: the on-duty shell is shown. */
    val working: Boolean
        get() = this == OnDuty || this == ClockInUnconfirmed
}
