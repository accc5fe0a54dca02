package com.ralbedor.guard.n1.porter

import java.time.Instant

/** Fila de "Currently inside": una Visit por persona con salida aún por registrar. */
data class PorterInsideRow(
    val key: String,
    /** Id local de la visita. */
    val visitLocalId: String,
    /** Id de la visita en el servidor; null si aún no se conoce. */
    val serverVisitId: String?,
    val name: String,
    /** Label del documento. */
    val docLabel: String,
    val personType: PersonType,
    val unitLabel: String?,
    /** Hora de entrada ya formateada. */
    val capturedAt: String,
    /** Etapa de sincronización del registro de entrada. */
    val entryStage: PorterSyncStage,
    /** Etapa de sincronización de la salida; null si aún no se ha marcado. */
    val checkoutStage: PorterSyncStage?,
    val plate: String?,
    val checkoutNote: String? = null,
    val blockedNote: String? = null,
    /** Identidad del documento; puede ser null. */
    val docKey: String?,
    val unitId: String?,
    /** Motivo de atención (label en español); puede ser null. */
    val attention: String? = null,
    val docType: String,
    val docNumber: String,
    val visitKind: VisitKind,
    val company: String?,
    /** Residente que autorizó; null si no se indicó. */
    val authorizer: Authorizer?,
    /** Hora de salida esperada; null si no se declaró. */
    val dueAt: Instant?,
    /** Plaza de estacionamiento; null ⇒ sin plaza. */
    val parkingSpace: Int?,
    val extendStage: PorterSyncStage? = null,
    val extendNote: String? = null,
) {
    /** Línea "Kind" del detalle: los residentes muestran su tipo; los demás el tipo de visita y la empresa si la hay. */
    val kindLine: String
        get() = if (personType == PersonType.Resident) {
            // Residents show only their person type. `visitKind` and `company` are ignored for
            // them.
            personType.label
        } else {
            // Delivery and Rental use fixed labels here instead of `visitKind.label`. Every other
            // kind falls back to its own label.
            val base = when (visitKind) {
                VisitKind.Delivery -> "Delivery"
                VisitKind.ShortTermRental -> "Arriendo"
                else -> visitKind.label
            }
            // The company is trimmed and dropped when blank, so a Delivery with company " Acme "
            // gives "Delivery · Acme", while a company of only spaces gives just "Delivery".
            company?.trim()?.takeIf { it.isNotEmpty() }?.let { "$base · $it" } ?: base
        }
}
