/*
 * Supplies the slots for a permission disclosure: a heading, a list of permission rows, and a
 * title and body. The title and body tell the user to enable the missing permissions in Settings
 * when Android no longer shows the request.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

internal val permissionBeforeLambda: @Composable () -> Unit = {
    Text("Antes de empezar")
}

/**
 * Renders one SosStep.PermissionRow per entry of PermissionDisclosure.ITEMS, in list order and
 * left-aligned. GuardSpace.md spacing goes only between rows, so an empty list yields an empty
 * column.
 */
internal val permissionItemsLambda: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(space = GuardSpace.md),
        horizontalAlignment = Alignment.Start) {
        PermissionDisclosure.ITEMS.forEach { it: PermissionDisclosure.Item ->
            SosStep.PermissionRow(item = it)
        }
    }
}

internal val permissionEnableLambda: @Composable () -> Unit = {
    Text("Activa los permisos en Ajustes")
}

internal val permissionAndroidLambda: @Composable () -> Unit = {
    Text("Android ya no muestra el pedido. Abre Ajustes, entra en Permisos y activa lo que falta: ubicación o notificaciones.")
}
