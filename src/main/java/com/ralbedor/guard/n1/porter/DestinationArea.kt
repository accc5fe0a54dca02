package com.ralbedor.guard.n1.porter

/** A common area a visitor goes to instead of a unit. */
enum class DestinationArea(val wire: String, val label: String) {
    Administration("administration", "Administración"),
    CommonRoom("common_room", "Sala común"),
    Pool("pool", "Piscina"),
    Gym("gym", "Gimnasio"),
    Maintenance("maintenance", "Mantención"),
    Parking("parking", "Visita general / estacionamiento (sin unidad)");

    companion object {
        fun fromWire(wire: String?): DestinationArea? = entries.firstOrNull { it.wire == wire }
    }
}
