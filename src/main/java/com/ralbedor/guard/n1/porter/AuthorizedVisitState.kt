package com.ralbedor.guard.n1.porter

/** An invitation ready to admit, not yet valid, or already used by a local entry (list order). */
enum class AuthorizedVisitState {
    Ready,
    NotYet,
    Queued,
}
