/*
 * Supplies the slots for a permission disclosure: a heading, a list of permission rows, and a
 * title and body. The title and body tell the user to enable the missing permissions in Settings
 * when Android no longer shows the request.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import com.ralbedor.guard.n1.location.GpsAsk
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.annotation.DrawableRes
import cl.safedipro.guardia.R
import java.util.Locale

/**
 * The disclosure before the system asks for location and notifications: one row per
 * [PermissionDisclosure.ITEMS] entry. [onConfirm] goes on to the system request.
 */
@Composable
internal fun PermissionDisclosureDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    GuardAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { PrimaryButton("Continuar", true, onConfirm) },
        dismissButton = { SecondaryButton("Ahora no", true, onDismiss) },
        title = { Text("Antes de empezar") },
        text = {
            // GuardSpace.md spacing goes only between rows, so an empty list yields an empty column.
            Column(verticalArrangement = Arrangement.spacedBy(space = GuardSpace.md), horizontalAlignment = Alignment.Start) {
                PermissionDisclosure.ITEMS.forEach { PermissionRow(it) }
            }
        },
    )
}

/**
 * When Android no longer shows the request: tells the user to enable the missing permissions in
 * Settings. [onOpenSettings] opens the app's settings page.
 */
@Composable
internal fun PermissionSettingsDialog(onOpenSettings: () -> Unit, onDismiss: () -> Unit) {
    GuardAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { PrimaryButton("Abrir ajustes", true, onOpenSettings) },
        dismissButton = { SecondaryButton("Ahora no", true, onDismiss) },
        title = { Text("Activa los permisos en Ajustes") },
        text = { Text("Android ya no muestra el pedido. Abre Ajustes, entra en Permisos y activa lo que falta: ubicación o notificaciones.") },
    )
}

/** One disclosure block: icon, heading and detail. */
@Composable
internal fun PermissionRow(item: PermissionDisclosure.Item) {
    Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.md), verticalAlignment = Alignment.Top) {
        Icon(painterResource(item.icon), contentDescription = null, modifier = Modifier.size(GuardSize.icon))
        Column(Modifier.semantics(mergeDescendants = true) {}) {
            Text(item.heading, style = MaterialTheme.typography.titleSmall)
            Text(item.body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * The GPS asks (precise location, battery exemption), each asked once. [onAccept] goes on to the
 * system screen; [onDecline] leaves it for later.
 */
@Composable
internal fun GpsAskDialog(ask: GpsAsk, onAccept: () -> Unit, onDecline: () -> Unit) {
    val (title, body, accept) = when (ask) {
        GpsAsk.PreciseLocation -> Triple(
            "Ubicación precisa",
            "La ubicación aproximada no basta para marcar entrada y puntos de ronda. En Ajustes, activa «Ubicación precisa».",
            "Abrir ajustes",
        )
        GpsAsk.BatteryExemption -> Triple(
            "Ubicación con la pantalla apagada",
            "El ahorro de batería puede cortar tu ubicación durante el turno. Permite que Guardia siga activa en segundo plano.",
            "Continuar",
        )
    }
    GuardAlertDialog(
        onDismissRequest = onDecline,
        confirmButton = { PrimaryButton(accept, true, onAccept) },
        dismissButton = { SecondaryButton("Ahora no", true, onDecline) },
        title = { Text(title) },
        text = { Text(body) },
    )
}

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

    /** What to show before asking for the permissions: nothing, the disclosure, or the way to Settings. */
    enum class Prompt { None, Disclosure, Settings }
}
