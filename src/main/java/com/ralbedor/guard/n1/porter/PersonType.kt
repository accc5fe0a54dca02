package com.ralbedor.guard.n1.porter

/** Who comes in: a visitor or a resident of the site. */
enum class PersonType(val wire: String, val label: String) {
    Visit("visit", "Visita"),
    Resident("resident", "Residente");

    companion object {
        fun fromWire(wire: String?): PersonType? = entries.firstOrNull { it.wire == wire }
    }
}
