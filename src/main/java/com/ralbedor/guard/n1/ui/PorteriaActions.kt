package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.porter.BlockedWarning
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.IdScanFill
import com.ralbedor.guard.n1.porter.KnownVisitor
import com.ralbedor.guard.n1.porter.HistoryAsk
import com.ralbedor.guard.n1.porter.NewUnitResult
import com.ralbedor.guard.n1.resident.ResidentRequestDraft
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.PorteriaViewModel
import com.ralbedor.guard.n1.porter.PassScan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Acciones de los verbos de Portería. Las que cambian algo corren en segundo plano y su resultado
 * se ve en el estado de Portería; las que devuelven algo se suspenden.
 */
internal data class PorteriaActions(
    /** Registra una persona (entrada o rechazo). */
    val register: (PorterDraft) -> Unit,
    /** Registra la salida de la visita de esta clave. */
    val checkout: (visitKey: String) -> Unit,
    /** Amplía la estadía de la visita de esta clave. */
    val extendStay: (visitKey: String) -> Unit,
    /** Admite al visitante del aviso de bloqueo bajo responsabilidad del guardia, con el motivo. */
    val allowBlocked: (reason: String) -> Unit = {},
    /** Mantiene fresca la lista de bloqueados mientras corre. */
    val keepBlockedFresh: suspend () -> Unit,
    /** Refresca la portería: visitas abiertas, lista de hoy, puerta y bloqueados. */
    val refresh: () -> Unit,
    /** Vuelve a leer la lista de visitas de hoy. */
    val refreshToday: () -> Unit,
    /** Crea una unidad nueva. */
    val createUnit: suspend (label: String) -> NewUnitResult,
    /** El guardia elige un punto de acceso. */
    val chooseAccessPoint: (accessPointId: String) -> Unit,
    /** Deshace la última entrada. */
    val undoEntry: () -> Unit,
    /** Admite un pase por el texto de su QR. */
    val admitPass: (raw: String) -> Unit = {},
    /** Cierra el aviso del pase. */
    val dismissPass: () -> Unit,
    /** Pone (o quita, con null) el aviso de bloqueo sobre un borrador. */
    val flagBlocked: (BlockedWarning?) -> Unit = {},
    /** El visitante conocido por su documento, o null. */
    val knownVisitor: suspend (DocType, String) -> KnownVisitor? = { _, _ -> null },
    /** El visitante conocido según el servidor, o null. */
    val knownVisitorFromServer: suspend (DocType, String) -> KnownVisitor? = { _, _ -> null },
    /** Lee en línea la foto de la cédula y entrega lo leído. */
    val readIdOnline: suspend (ByteArray, (IdScanFill) -> Unit) -> Unit = { _, _ -> },
    /** Pide el historial de visitas de esta consulta. */
    val askHistory: (HistoryAsk) -> Unit = {},
    /** Carga la página siguiente del historial. */
    val moreHistory: () -> Unit = {},
    /** Envía la solicitud de un residente; false cuando no se guardó (el error queda en el estado). */
    val submitResidentRequest: suspend (ResidentRequestDraft) -> Boolean = { false },
    /** Registra la entrada de un residente (unidad, persona, vehículo); false si no se guardó. */
    val registerResident: suspend (unitId: String, personId: String, vehicleId: String?) -> Boolean = { _, _, _ -> false },
    /** Reintenta la solicitud de esta fila. */
    val retryResidentRequest: (rowKey: String) -> Unit = {},
)

/** The bundle over [vm]: each action runs in [scope], off the main thread. */
internal fun porteriaActions(vm: PorteriaViewModel, scope: CoroutineScope) = PorteriaActions(
    register = { draft -> scope.launch(Dispatchers.IO) { vm.save(draft, kind = null, undoOffered = true) } },
    checkout = { key -> scope.launch(Dispatchers.IO) { vm.checkout(key) } },
    extendStay = { key -> scope.launch(Dispatchers.IO) { vm.extendStay(key) } },
    keepBlockedFresh = { vm.keepBlockedFresh() },
    refresh = {
        scope.launch(Dispatchers.IO) {
            vm.refreshGate()
            vm.refreshOpen()
            vm.refreshRecent()
            vm.refreshDoor()
            vm.refreshBlocked()
        }
    },
    refreshToday = { scope.launch(Dispatchers.IO) { vm.refreshRecent() } },
    createUnit = { label -> vm.createUnit(label) },
    chooseAccessPoint = { id -> scope.launch(Dispatchers.IO) { vm.chooseAccessPoint(id) } },
    undoEntry = { scope.launch(Dispatchers.IO) { vm.undoEntry() } },
    dismissPass = { vm._state.update { it.copy(pass = PassScan.Idle) } },
    flagBlocked = { warning -> vm._state.update { it.copy(blockedWarning = warning) } },
    knownVisitor = { docType, doc -> vm.dutySiteId()?.let { vm.book.lookup(it, docType, doc) } },
    knownVisitorFromServer = { docType, doc -> vm.dutySiteId()?.let { vm.book.fromServer(it, docType, doc) } },
)
