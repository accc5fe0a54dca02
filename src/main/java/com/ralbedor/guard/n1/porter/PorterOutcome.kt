package com.ralbedor.guard.n1.porter

/** Whether the guard let the person in or turned them away. */
enum class PorterOutcome(val wire: String) {
    Admitted("admitted"),
    Rejected("rejected"),
}
