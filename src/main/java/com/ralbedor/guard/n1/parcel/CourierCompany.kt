package com.ralbedor.guard.n1.parcel

/** The courier company that brought a parcel; [wire] is the server's courierCompany. */
enum class CourierCompany(val wire: String, val label: String) {
    Otra("otra", "Otra");

    companion object {
        /** The company whose wire name matches, or null. */
        fun fromWire(wire: String?): CourierCompany? = entries.firstOrNull { it.wire == wire }
    }
}
