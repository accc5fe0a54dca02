/*
 * Maps the account to its id and gets SOS actions for that id through forAccountAnd. It then
 * passes each emitted value to applySosActions.
 */
package com.ralbedor.guard.n1.ui

class DutySosFlowOne(private val uiModel: DutyViewModel) {
    suspend fun emitFlows () {
        val result = uiModel.forAccountAnd(
            { account -> account.id },
            emptyList(),
            { id -> uiModel.sosActionsFor(id) }
        )
        result.collect { value -> uiModel.applySosActions(value) }
    }
}
