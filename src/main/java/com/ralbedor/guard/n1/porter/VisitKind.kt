package com.ralbedor.guard.n1.porter

/** What a visitor comes for. An unknown or missing wire value reads as [Visit]. */
enum class VisitKind(val wire: String, val label: String) {
    Visit("visit", "Visita"),
    Delivery("delivery", "Delivery"),
    Service("service", "Servicio"),
    Company("company", "Empresa"),
    Tenant("tenant", "Arrendatario"),
    ShortTermRental("short_term_rental", "Arriendo"),
    Other("other", "Otro");

    companion object {
        fun fromWire(wire: String?): VisitKind = entries.firstOrNull { it.wire == wire } ?: Visit
    }
}
