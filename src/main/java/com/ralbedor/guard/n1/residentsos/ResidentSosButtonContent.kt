package com.ralbedor.guard.n1.residentsos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Contenido del botón "Voy en camino" de la alarma de SOS. */
internal val onMyWayButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Voy en camino",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge,
    )
}

/** Contenido del botón que abre la app principal. */
internal val openAppButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Abrir Guardia", style = MaterialTheme.typography.titleMedium)
}
