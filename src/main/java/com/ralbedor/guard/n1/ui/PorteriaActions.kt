package com.ralbedor.guard.n1.ui

/**
 * Acciones de los verbos de Portería. Muchas devuelven Either<PorteriaError, T>; el resto son callbacks sin
 * resultado.
 */
data class PorteriaActions(
    /** Registra una persona. Devuelve el id de la visita creada. */
    val register: (VisitCapture) -> Either<PorteriaError, String?>,
    /** Registra la salida de una persona. */
    val checkout: (id: String) -> Either<PorteriaError, Unit>,
    /** Amplía la estadía activa en `durationMin` minutos. */
    val extendStay: (durationMin: Int) -> Either<PorteriaError, Unit>,
    /** Admite a un visitante bloqueado bajo responsabilidad del guardia. Devuelve el id de la visita admitida. */
    val allowBlocked: (VisitCapture) -> Either<PorteriaError, String?>,
    /** El guardia no admite al visitante bloqueado. */
    val refuseBlocked: (reason: String?) -> Unit,
    /** Registra un paquete que llega a la portería. */
    val registerParcel: (PackageCapture) -> Either<PorteriaError, Unit>,
    /** Entrega un paquete al residente. */
    val collectParcel: (parcelId: String) -> Either<PorteriaError, Unit>,
    /** Anula un paquete ya registrado. */
    val voidParcel: (
        parcelId: String,
        reason: String,
        acknowledgedInFlight: Boolean,
    ) -> Either<PorteriaError, Unit>,
    /** Refresca el historial de paquetes entregados. */
    val refreshHanded: () -> Unit,
    /** Refresca la lista de visitas activas. */
    val refresh: () -> Unit,
    /** Mantiene actualizado el aviso de bloqueo. */
    val keepBlockedFresh: (active: Boolean) -> Unit,
    /** Lee la cédula desde una imagen y la consulta en línea. */
    val readIdOnline: (imageBase64: String, mimeType: String) -> Either<PorteriaError, AccessResult>,
    /** Crea una unidad nueva. Devuelve su id. */
    val createUnit: (label: String, tower: String?) -> Either<PorteriaError, String?>,
    /** Vuelve a registrar a un visitante conocido. Devuelve el id del registro. */
    val knownVisitor: (avisoId: String, kind: String, displayName: String) -> Either<PorteriaError, String?>,
    /** Vuelve a registrar a un visitante conocido a partir de los datos del servidor. Mismo retorno que [knownVisitor]. */
    val knownVisitorFromServer: (
        phoneE164: String,
        displayName: String,
        kind: String,
    ) -> Either<PorteriaError, String?>,
    /** El guardia elige un punto de acceso. */
    val chooseAccessPoint: (acceso: String) -> Unit,
    /** Deshace la última entrada. */
    val undoEntry: () -> Unit,
    /** Oculta el aviso de deshacer tras un registro. */
    val dismissUndo: () -> Unit,
    /** Admite rápidamente un pase conocido. */
    val admitPass: (entryId: String) -> Either<PorteriaError, Unit>,
    /** Cierra el aviso del pase. */
    val dismissPass: () -> Unit,
    /** Envía la respuesta del residente. */
    val submitResident: (response: String) -> Either<PorteriaError, Unit>,
    /** Devuelve la consulta al residente a su estado base para reintentar. */
    val retryResident: (visitId: String) -> Unit,
    /** Vuelve a leer la lista de visitas de hoy. */
    val refreshToday: () -> Unit,
    /** Abre el historial de visitas con los filtros dados. */
    val showHistory: (HistoryFilters) -> Unit,
    /** Carga la siguiente página del historial de visitas. */
    val moreHistory: () -> Unit,
    /** Abre el historial de paquetes con los filtros dados. */
    val showParcelHistory: (HistoryFilters) -> Unit,
    /** Carga la siguiente página del historial de paquetes. */
    val moreParcelHistory: () -> Unit,
)
