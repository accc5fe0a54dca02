package com.ralbedor.guard.n1.ui

import androidx.annotation.DrawableRes
import cl.safedipro.guardia.R

import java.util.Locale

/**
 * Texto de la divulgación previa para los permisos delicados: un bloque por permiso, con su ícono.
 */
object PermissionDisclosure {

    /** Un bloque del aviso: ícono + encabezado + detalle. */
    data class Item(
        @param:DrawableRes val icon: Int,
        val heading: String,
        val body: String,
    )

    // Orden fijo: ubicación primero, luego notificaciones. Cada texto se parte en "encabezado: detalle" y el
    // detalle empieza con mayúscula.
    val ITEMS: List<Item> = listOf(
        "Ubicación: al iniciar el turno confirma que estás en el edificio, y durante el turno muestra tu posición a tu central. Fuera de turno la app no sigue tu ubicación." to R.drawable.ic_location_on,
        "Notificaciones: avisos de SOS y tareas, y el aviso fijo de ubicación activa mientras estás en turno." to R.drawable.ic_notification,
    ).map { (raw, icon) ->
        val heading = raw.substringBefore(": ", raw)
        /**
         * Without ": ", heading and body both get the whole text. Uppercasing uses Locale.ROOT so
         * the device language can't change the letter; "Ubicación: al iniciar…" gives heading
         * "Ubicación", body "Al iniciar…".
         */
        val body = raw.substringAfter(": ", raw).replaceFirstChar { c -> c.uppercase(Locale.ROOT) }
        Item(icon, heading, body)
    }
}
