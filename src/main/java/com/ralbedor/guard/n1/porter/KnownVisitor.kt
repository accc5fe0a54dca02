package com.ralbedor.guard.n1.porter

/** Un visitante conocido, con los datos de su última visita. */
data class KnownVisitor(
    val name: String,
    val plate: String?,
    val unitId: String?,
    val kind: VisitKind,
    val company: String?,
    val authorizedBy: String?,
    val lastEnteredAtMs: Long?,
    /** El residente que autorizó la última entrada (si lo hubo). */
    val authorizedResidentId: String?,
    /** Método de autorización de la última entrada. */
    val authorizedMethod: AuthMethod?,
    val destinationArea: DestinationArea?,
    val stay: ExpectedStay?,
)
