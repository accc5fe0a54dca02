/*
 * Models the override-token approval flow as a sealed set of states, so an exhaustive when over
 * OverrideAsk must handle all five.
 */
package com.ralbedor.guard.n1.ui

/**
 * States of the override-token approval flow.
 */
sealed class OverrideAsk {
    /**
     * Only Approved and Waiting carry a requestId.
     */
    data class Approved(val requestId: String, val note: String, val waivesFace: Boolean) : OverrideAsk()
    data class Rejected(val note: String) : OverrideAsk()
    data class Waiting(val requestId: String, val reason: String, val autoCheck: Boolean) : OverrideAsk()
    data class Queued(val reason: String) : OverrideAsk()
    data class Offered(val why: String) : OverrideAsk()
}
