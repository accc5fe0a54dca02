package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.PorteriaViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Acciones de aceptar/rechazar puerta.
 */
internal data class DoorActions(
    /** Accepts the check-in of this id, entering the visit as [PorterDraft] says. */
    val accept: (checkinId: String, draft: PorterDraft) -> Unit,
    /** Rejects the check-in of this id with a reason. */
    val reject: (checkinId: String, reason: String) -> Unit,
)

/** Accepts through [vm]; [reject] is the app's reject call (the server answer settles the row). */
internal fun doorActions(vm: PorteriaViewModel, scope: CoroutineScope, reject: (String, String) -> Unit) = DoorActions(
    accept = { id, draft -> scope.launch(Dispatchers.IO) { vm.acceptDoor(id, draft) } },
    reject = reject,
)
