package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.evidence.CapturedPhoto

/**
 * Borrador de visita a crear, llenado a través de los pasos del wizard de alta de visita.
 *
 * `unitId == null` y `authorizedUnitId == null` representan "—" (sin unidad). `photo` queda
 * null si la prueba de entrega fue omitida.
 */
internal data class PorterDraft(
    val personType: PersonType,
    val docType: DocType,
    val docNumber: String,
    val name: String,
    val unitId: String?,
    val plate: String? = null,
    /** Resultado de la visita; por defecto Admitted. */
    val outcome: PorterOutcome = PorterOutcome.Admitted,
    /** Motivo del rechazo (null si se admitió). */
    val rejectReason: String? = null,
    /** Invitación canjeada. null si es walk-in. */
    val invitationId: String? = null,
    val kind: VisitKind = VisitKind.Visit,
    val company: String? = null,
    /** Quien autoriza; null si no se indicó. */
    val authorizedBy: String? = null,
    /** Unidad del residente que autoriza. null si no se indicó. */
    val authorizedUnitId: String? = null,
    /** Id del residente que autoriza; null si no se indicó. */
    val authorizedResidentId: String? = null,
    /** Método de autorización. null si no se indicó. */
    val authorizedMethod: AuthMethod? = null,
    val destinationArea: DestinationArea? = null,
    val note: String? = null,
    /** Estadía esperada (opcional). */
    val stay: ExpectedStay? = null,
    /** Prueba de entrega. null = omitida. */
    val photo: CapturedPhoto? = null,
    /** Plaza de estacionamiento (opcional). */
    val parkingSpace: Int? = null
)
