package com.ralbedor.guard.n1.session

/**
 * The result of authenticating. [Accepted] carries the bearer + profile; [Rejected]
 * carries the reason.
 */
sealed class LoginOutcome {
    /**
     * Bearer and profile come together. Rejected carries neither.
     */
    data class Accepted(val accessToken: String, val profile: GuardProfile) : LoginOutcome()

    /** The credentials were refused. */
    data class Rejected(val reason: String) : LoginOutcome()
}
