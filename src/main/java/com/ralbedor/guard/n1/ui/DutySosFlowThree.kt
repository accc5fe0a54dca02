/*
 * Derives SOS contacts from the account and maps them to contact states through forAccountAnd. It
 * passes each emitted value to applySosContacts until collection ends.
 */
package com.ralbedor.guard.n1.ui

class DutySosFlowThree(private val uiModel: DutyViewModel) {
    suspend fun emitFlows () {
        val result = uiModel.forAccountAnd(
            { account -> uiModel.sosContactsFor(account) },
            emptyList(),
            { contacts -> uiModel.sosContactStates(contacts) }
        )
        result.collect { value -> uiModel.applySosContacts(value) }
    }
}
