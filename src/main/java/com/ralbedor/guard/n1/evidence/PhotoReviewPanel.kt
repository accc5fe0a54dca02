/*
 * Shows a just-taken JPEG for review with two buttons, one to discard it and one to keep it; the
 * caller supplies both callbacks and decides when saving is true. The preview is decoded once per
 * array instance, and if decoding gives null only the buttons show.
 */
package com.ralbedor.guard.n1.evidence

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The shot just taken, shown for review over the camera: [retake] drops it, [confirm] keeps it.
 * Both are disabled while [saving].
 */
@Composable
fun PhotoReviewPanel(
    jpeg: ByteArray,
    saving: Boolean,
    retake: () -> Unit,
    confirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The remember key is the array itself, and ByteArray equality is by identity, so a new array
    // with the same bytes decodes again while recompositions with the same array reuse the
    // preview.
    val image = remember(jpeg) { jpegPreview(1280, jpeg) }
    Column(
        modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(16.dp).testTag("capture-review"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Without a preview the buttons still show, so the guard can retake.
        if (image != null) {
            // weight(1f) gives the image all the height the buttons leave, and Fit shows the whole
            // frame without cropping.
            Image(image, "Foto tomada", Modifier.weight(1f).fillMaxWidth(), contentScale = ContentScale.Fit)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = retake, enabled = !saving, modifier = Modifier.weight(1f).testTag("capture-retake")) {
                Text("Tomar otra")
            }
            Button(onClick = confirm, enabled = !saving, modifier = Modifier.weight(1f).testTag("capture-confirm")) {
                // Disabling both buttons while saving stops a second confirm or a retake during
                // the save.
                Text(if (saving) "Guardando…" else "Usar foto")
            }
        }
    }
}
