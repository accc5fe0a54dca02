/*
 * Renders an optional delivery-person photo field in one of three states: a live camera frame, a
 * thumbnail with change and remove chips, or an empty tappable tile. The photo is held by the
 * caller, so this composable only reports new values through onPhoto (null means removed) and
 * capture errors through onFailure. Two remembered flags, camera and noCamera, drive the view
 * between recompositions. The opener from rememberCameraOpener is shared by the tile and the
 * Cambiar chip.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.evidence.CameraCaptureScreen
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.GuardTileShape
import com.ralbedor.guard.n1.ui.IncidentPhotoActions
import com.ralbedor.guard.n1.ui.PhotoThumbnail
import com.ralbedor.guard.n1.ui.rememberCameraOpener

/** Cuadro de la foto en 84 dp. */
val SLOT = 84.dp
/**
 * Fixed height for the capture frame, so the camera screen gets a set 460 dp area instead of
 * sizing itself.
 */
val CAMERA_HEIGHT = 460.dp

/**
 * Foto opcional del delivery para evidencia: tap → cuadro de cámara → se
 * previsualiza. Sin foto es válido.
 */
@Composable
fun DeliveryPhoto(photo: CapturedPhoto?, onPhoto: (CapturedPhoto?) -> Unit, onFailure: (String) -> Unit) {
    var camera by remember { mutableStateOf(false) }
    // Se marca cuando no se pudo abrir la cámara.
    var noCamera by remember { mutableStateOf(false) }
    // Runs when the opener succeeds. It clears any earlier failure flag so the "Sin cámara" text
    // goes away once the camera opens.
    val onOpen = {
        noCamera = false
        camera = true
    }
    val open = rememberCameraOpener(IncidentPhotoActions(onOpen), { noCamera = true })

    // The camera branch is checked first, so pressing Cambiar shows the camera even while a photo
    // exists. The thumbnail comes back only after the capture screen closes.
    when {
        camera -> {
            Box(Modifier.fillMaxWidth().height(CAMERA_HEIGHT).testTag("delivery-foto-camara")) {
                // Every exit from capture (photo, failure or cancel) resets camera to false before
                // it forwards the result, so the when falls back to the thumbnail or the tile.
                CameraCaptureScreen(
                    onCaptured = { camera = false; onPhoto(it) },
                    onFailure = { camera = false; onFailure(it) },
                    onCancel = { camera = false },
                    place = null,
                )
            }
        }

        photo != null -> {
            Row(
                Modifier.fillMaxWidth().testTag("delivery-foto-lista"),
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PhotoThumbnail(photo, SLOT)
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Foto del repartidor", style = MaterialTheme.typography.titleSmall)
                    Row(
                        Modifier,
                        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        MesonChip("Cambiar", null, open, Modifier.testTag("delivery-foto-cambiar"))
                        // Only sends null upward. The tile reappears only after the caller passes
                        // photo = null back in.
                        MesonChip("Quitar", null, { onPhoto(null) }, Modifier.testTag("delivery-foto-quitar"))
                    }
                }
            }
        }

        else -> {
            // Read here because the drawBehind lambda runs in a DrawScope, not a composable
            // context, so it cannot read MaterialTheme itself.
            val outline = MaterialTheme.colorScheme.outline
            // The clip comes before clickable so the press ripple follows the tile shape. heightIn
            // keeps the row at least one touch target tall.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = GuardSize.touch)
                    .clip(GuardTileShape)
                    .clickable(role = Role.Button, onClick = open)
                    .testTag("delivery-foto"),
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Draws a 1 dp rounded outline with 12 dp corners as an empty slot the same size
                // as the thumbnail. The dp values are turned into pixels inside the draw scope.
                Box(
                    Modifier
                        .size(SLOT)
                        .drawBehind { drawRoundRect(outline, cornerRadius = CornerRadius(12.dp.toPx()), style = Stroke(1.dp.toPx())) },
                    contentAlignment = Alignment.Center,
                ) {
                    // No content description, because the text next to it already labels the
                    // clickable row.
                    Icon(painterResource(R.drawable.ic_photo_camera), contentDescription = null, Modifier.size(GuardSize.icon))
                }
                Text("Foto (opcional)", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }

    // Shown under the tile only after a failed open, with no photo and no capture running. For
    // example, if the opener fails while a photo exists, the flag stays true but the text stays
    // hidden until the photo is removed.
    if (noCamera && photo == null && !camera) Text("Sin cámara", style = MaterialTheme.typography.bodyMedium)
}
