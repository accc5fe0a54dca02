/*
 * Wraps a downstream collector and reshapes each upstream value before passing it on. The casts
 * are unchecked, so a value of another type makes emit throw ClassCastException.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.outbox.CheckpointOutboxItem
import com.ralbedor.guard.n1.outbox.IncidentOutboxItem
import kotlinx.coroutines.flow.FlowCollector

// kind selects the mapping: 0 = incident items of the account, 1 = pair with the account, else checkpoint items.
private class DutyViewModelInlinedCollector(private val downstream: FlowCollector<Any?>, private val account: String, private val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) =
        when (kind) {
            0 -> {
                // Filtering keeps list order; an empty list, or one with no matching items, passes
                // on as an empty list.
                downstream.emit((value as List<*>).filter { (it as IncidentOutboxItem).accountId == account })
            }
            1 -> {
                downstream.emit(Pair(account, value as Set<*>))
            }
            else -> {
                downstream.emit((value as List<*>).filter { (it as CheckpointOutboxItem).accountId == account })
            }
        }
}
