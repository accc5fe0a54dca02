package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.SecondaryButton
import com.ralbedor.guard.n1.ui.StatusChip
import com.ralbedor.guard.n1.ui.Tone

/** Botón secundario que abre la página de actualización de la app. */
@Composable
fun UpdateAppButton(modifier: Modifier = Modifier) {
    // Read here because a CompositionLocal can only be read during composition, not from inside
    // the click callback.
    val uriHandler = LocalUriHandler.current
    SecondaryButton(
        "Actualizar app",
        true,
        { openUpdatePage(uriHandler) },
        modifier,
        R.drawable.ic_download,
    )
}

/** Chip informativo que avisa que hay una versión nueva. */
@Composable
fun UpdateAppChip(modifier: Modifier = Modifier) {
    StatusChip("App nueva disponible", Tone.Info, modifier)
}

/** Pantalla "Actualiza la app", etiquetada "actualizar-app" para las pruebas. */
@Composable
fun UpdateRequiredScreen() {
    // Read during composition so the non-composable link callback can use it later.
    val uriHandler = LocalUriHandler.current
    // The headline tint and background both come from this scheme, pairing primary with
    // primaryContainer.
    val colors = MaterialTheme.colorScheme
    // Insets are applied before the xl padding, so that spacing is added inside the safe area. The
    // test tag comes last and covers the whole full-screen box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(GuardSpace.xl)
            .testTag("actualizar-app"),
        contentAlignment = Alignment.Center,
    ) {
        // El PANEL ocupa el ancho disponible hasta el tope de contenido, para no flotar
        // como tarjeta angosta en una pantalla vacía.
        SystemPanel(
            title = "Actualiza la app",
            actionLabel = "Actualizar",
            actionIcon = R.drawable.ic_download,
            onAction = { openUpdatePage(uriHandler) },
            modifier = Modifier
                .widthIn(max = GuardSize.contentMax)
                .fillMaxSize(),
            icon = R.drawable.ic_download,
            iconTint = colors.primary,
            container = colors.primaryContainer,
            subtitle = versionLabel(),
        )
    }
}

/** Texto de versión que se muestra al pie del panel. */
fun versionLabel(versionName: String = "0.9.4", versionCode: Int = 467778): String =
    "Versi\u00f3n $versionName ($versionCode)"

/** Opens the app's page in the phone's store, where the update is installed. */
fun openUpdatePage(uriHandler: UriHandler) {
    uriHandler.openUri("market://details?id=" + R::class.java.`package`!!.name)
}
