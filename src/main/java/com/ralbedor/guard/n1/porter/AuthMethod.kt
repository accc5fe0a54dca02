/*
 * Maps each authorization method to its server wire string and Spanish label; fromWire returns
 * null for unknown values.
 */
package com.ralbedor.guard.n1.porter

/** How a resident authorized an entry. */
enum class AuthMethod(val wire: String, val label: String) {
    Intercom("intercom", "Citófono"),
    Phone("phone", "Teléfono"),
    InPerson("in_person", "En persona"),
    WorkOrder("work_order", "Orden de trabajo"),
    /**
     * The wire value here is "invitation", not the constant's name.
     */
    InvitationQr("invitation", "Invitación QR"),
    DoorCheckin("door_checkin", "Registro en puerta");

    companion object {
        fun fromWire(wire: String?): AuthMethod? = entries.firstOrNull { it.wire == wire }
    }
}
