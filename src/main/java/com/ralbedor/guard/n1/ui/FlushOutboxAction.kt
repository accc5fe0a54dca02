package com.ralbedor.guard.n1.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Acción que vacía la cola de salida del turno (flushOutbox con true). */
internal fun flushOutboxAction(vm: DutyViewModel): () -> Unit {
    return {
        // Each call of the returned lambda launches a separate flush in vm's scope.
        vm.viewModelScope.launch { vm.flushOutbox(true) }
    }
}
