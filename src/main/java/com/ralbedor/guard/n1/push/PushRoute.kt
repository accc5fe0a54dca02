/*
 * Turns a push's string data payload into a route: the push type, the screen to open, Spanish
 * title and body text, and optional site, dispatch and thread ids. All the logic is in the
 * companion factory. It picks the screen and text from the type field and passes the site id
 * through for every type. Only sos and dispatch pushes keep the dispatch id, and only
 * thread_message pushes carry a thread.
 */
package com.ralbedor.guard.n1.push

import com.ralbedor.guard.n1.threads.ThreadRef

data class PushRoute(val type: String, val screen: PushScreen, val title: String, val body: String, val siteId: String?, val dispatchId: String?, val thread: ThreadRef?) {
    companion object {
        /** The route of a push's data payload, or null for a push to drop. */
        fun of(data: Map<String, String>): PushRoute? {
            // A missing or blank type drops the whole push. A type not listed below still routes
            // to Home with generic text, so new server types are not lost.
            val type = data["type"]?.takeIf { it.isNotBlank() }
            return if (type == null) {
                null
            } else {
                // Blank site and dispatch ids become null, so callers only need a null check; a
                // siteId of "  " gives null.
                val siteId = data["siteId"]?.takeIf { it.isNotBlank() }
                val dispatchId = data["dispatchId"]?.takeIf { it.isNotBlank() }
                when (type) {
                    "session_revoked" ->
                        PushRoute(type, PushScreen.Home, "Sesión cerrada", "Vuelve a iniciar sesión", siteId, null, null)
                    "visit_cancelled" ->
                        PushRoute(type, PushScreen.Porteria, "Visita cancelada", "Abre Guardia para verla", siteId, null, null)
                    "thread_message" -> {
                        // kind and subject are not checked for blank here; only the subject gets
                        // that check, and only for unit threads.
                        val kind = data["kind"]
                        val subject = data["subject"]
                        val ref =
                            when {
                                // Kind guard gives the central thread whatever the subject is.
                                // Kind unit needs a non-blank subject, so kind=unit with subject "
                                // " gives no thread. Any other kind, or no kind at all, also gives
                                // null.
                                kind == "guard" -> ThreadRef.Central
                                kind == "unit" && subject != null -> subject.takeIf { it.isNotBlank() }?.let { ThreadRef.Unit(it) }
                                else -> null
                            }
                        // A thread_message with no thread it can resolve is dropped rather than
                        // sent to the generic Home route. Central messages open the Central
                        // screen, and unit messages open the porteria messages screen; both keep
                        // the thread reference.
                        when (ref) {
                            null -> null
                            ThreadRef.Central ->
                                PushRoute(type, PushScreen.Central, "Nuevo mensaje de Central", "Toca para leerlo", siteId, null, ref)
                            is ThreadRef.Unit ->
                                PushRoute(type, PushScreen.PorteriaMessages, "Nuevo mensaje de un residente", "Toca para leerlo", siteId, null, ref)
                        }
                    }
                    "visit_expected" ->
                        PushRoute(type, PushScreen.Porteria, "Visita esperada", "Abre Guardia para verla", siteId, null, null)
                    "round_assigned" ->
                        PushRoute(type, PushScreen.Home, "Nueva ronda asignada", "Abre Guardia para ver la hora", siteId, null, null)
                    "override_decided" ->
                        PushRoute(type, PushScreen.Home, "Tu supervisor respondió", "Abre Guardia para ver la respuesta", siteId, null, null)
                    "sos" ->
                        PushRoute(type, PushScreen.DispatchInbox, "Alerta SOS en tu puesto", "Abre Guardia para ver la tarea", siteId, dispatchId, null)
                    "dispatch" ->
                        PushRoute(type, PushScreen.DispatchInbox, "Nueva tarea", "Abre Guardia para verla", siteId, dispatchId, null)
                    "call_incoming" ->
                        PushRoute(type, PushScreen.Central, "Llamada de Central", "Toca para contestar", siteId, null, null)
                    "sos_status" ->
                        PushRoute(type, PushScreen.Home, "La central respondió a tu SOS", "Abre Guardia para verlo", siteId, null, null)
                    "post_order_published" ->
                        PushRoute(type, PushScreen.PostOrder, "Nueva orden de puesto", "Abre Guardia para leerla", siteId, null, null)
                    "shift_assigned" ->
                        PushRoute(type, PushScreen.Home, "Nuevo turno asignado", "Toca para verlo", siteId, null, null)
                    else ->
                        PushRoute(type, PushScreen.Home, "Actualización de Guardia", "Abre Guardia para ver la actualización", siteId, null, null)
                }
            }
        }
    }
}
