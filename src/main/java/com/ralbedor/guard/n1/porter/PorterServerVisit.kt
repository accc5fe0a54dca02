package com.ralbedor.guard.n1.porter

// Visita tal como la devuelve el servidor.
data class PorterServerVisit(
    val id: String,
    val siteId: String,
    val unitId: String?,
    val unitLabel: String?,
    val personType: PersonType,
    val docType: DocType,
    val docNumber: String?,
    val name: String?,
    val enteredAt: String,
    val exitedAt: String?,
    val plate: String?,
    val rejected: Boolean,
    val voided: Boolean,
    val visitKind: VisitKind,
    val company: String?,
    val authorizer: Authorizer?,
    val closedAt: String?,
    val autoClosed: Boolean,
    val expectedExitAt: String?,
    // Puesto de parqueo.
    val parkingSpace: Int?,
)
