package com.ralbedor.guard.n1.porter

/** Datos precargados de la ficha. */
data class KnownFields(
    val name: String,
    val plate: String,
    val unitId: String,
    val company: String,
    val authorizedBy: String,
    val kind: String,
    val destArea: String,
    val authResident: String,
    val authMethod: String,
    val stay: String,
) {
    // Ficha vacía: sólo el tipo de visita por defecto.
    constructor() : this("", "", "", "", "", "visit", "", "", "", "")
}
