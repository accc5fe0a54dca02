/*
 * Gets SOS alerts for the account through forAccount, passing flowOf(emptyList()) as its first
 * argument. It hands each emitted value to applySosAlerts.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.flow.flowOf

class DutySosFlowTwo(private val uiModel: DutyViewModel) {
    suspend fun emitFlows () {
        val result = uiModel.forAccount(
            flowOf(emptyList()),
            { account -> uiModel.sosAlertsFor(account) }
        )
        result.collect { value -> uiModel.applySosAlerts(value) }

    }
}
