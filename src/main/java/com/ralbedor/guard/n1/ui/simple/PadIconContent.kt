package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.ui.GuardSize

/**
 * Slots Compose de la pantalla de encomiendas: íconos y etiquetas.
 */
internal object PadIconContent {

    /**
     * Ícono de borrar del keypad, centrado en una fila de alto táctil.
     */
    val BACKSPACE: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = GuardSize.touch),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph keeps its icon size while the full-width Box, at least GuardSize.touch
            // tall, gives a larger centered tap area. contentDescription is null, so screen
            // readers say nothing for this icon itself.
            Icon(
                painter = painterResource(R.drawable.ic_backspace),
                contentDescription = null,
                modifier = Modifier.size(GuardSize.icon),
            )
        }
    }

    /**
     * Ícono de persona.
     */
    val INSTANCE: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_person),
            contentDescription = null,
        )
    }

    /**
     * Etiqueta del campo de motivo del rechazo.
     */
    val INSTANCE_1: @Composable () -> Unit = {
        Text(text = "Motivo del rechazo")
    }

    /**
     * Etiqueta del campo de búsqueda.
     */
    val INSTANCE_2: @Composable () -> Unit = {
        Text("Buscar")
    }

    /**
     * Ícono de búsqueda.
     */
    val INSTANCE_3: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_search),
            contentDescription = null,
        )
    }
}
