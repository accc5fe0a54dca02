/*
 * Turns a dispatch's status after a transition into the message shown to the guard. It also holds
 * the action names and the statuses counted as closed.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.DispatchDto

/**
 * Mensajes que el guard ve tras transicionar el estado de una tarea —
 * segun el outcome del cierre. Pura (no Android ni composiciones), testeable
 * sin UI.
 */
object DispatchInboxLogic {
    /**
     * Action names use hyphens, unlike the underscored status strings used below.
     */
    val ACTIONS = setOf("received", "en-route", "on-site", "complete", "cancel")
    /**
     * Built on first access. It has no text for unresolved completions, and transitionMessage does
     * not read this map, so editing one leaves the other unchanged.
     */
    val TRANSITION_MESSAGES: Map<String, String> by lazy {
        mapOf(
            "phone_received" to "Tarea recibida en el teléfono",
            "en_route" to "Tarea: en camino",
            "on_site_unverified" to "Llegada registrada. Tu ubicación no confirmó que estás dentro del radio del edificio.",
            "on_site_verified" to "Llegada registrada · ubicación confirmada",
            "completed" to "Tarea completada",
            "cancelled" to "Tarea devuelta",
        )
    }
    val CLOSED = setOf("completed", "cancelled")

    /**
     * For example, status completed with closingOutcome unresolved gives Tarea sin resolver, while
     * completed with any other outcome gives Tarea completada. Any status not listed, such as
     * received, gives Tarea actualizada.
     */
    fun transitionMessage(updated: DispatchDto): String =
        when (updated.status) {
            "completed" ->
                if (updated.closingOutcome == "unresolved") {
                    "Tarea sin resolver"
                } else {
                    "Tarea completada"
                }

            "on_site_unverified" -> "Llegada registrada. Tu ubicación no confirmó que estás dentro del radio del edificio."
            "on_site_verified" -> "Llegada registrada · ubicación confirmada"
            "cancelled" -> "Tarea devuelta"
            "phone_received" -> "Tarea recibida en el teléfono"
            "en_route" -> "Tarea: en camino"
            else -> "Tarea actualizada"
        }
}
