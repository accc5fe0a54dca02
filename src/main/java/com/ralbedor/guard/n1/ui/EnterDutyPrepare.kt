/*
 * Three outcomes of preparing to enter duty: a ready record, a record needing an override, or a
 * rejection.
 */
package com.ralbedor.guard.n1.ui

internal sealed class EnterDutyPrepare {
    data class Ready(val record: EnterDutyRecord) : EnterDutyPrepare()

    data class NeedsOverride(val why: String, val record: EnterDutyRecord) : EnterDutyPrepare()

    data class Rejected(val reason: String) : EnterDutyPrepare()
}
