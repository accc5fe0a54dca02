package com.ralbedor.guard.n1.session

/** Why the guard was signed out, shown on the login screen (GuardErrorText phrases each). */
enum class SignOutNotice {
    /** The session expired off duty. */
    SessionExpired,

    /** The session expired with a shift open; the duty account is staged for the next sign-in. */
    SessionExpiredOnDuty,

    /** The guard signed out with a shift still open. */
    SignedOutOnDuty,

    /** The guard signed out but the server did not confirm the logout. */
    LogoutNotConfirmed,
}
