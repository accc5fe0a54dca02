/*
 * Shows parcel-label notes and lets a guard turn a label photo into a LabelReading. The saver
 * keeps an optional note across recreation, and LabelNoteLine draws one note. LabelReader offers
 * two ways to get the photo: the document camera dialog when the device reports any camera, and
 * otherwise the system document picker limited to images. Both ways pass the JPEG bytes to the
 * still photo reader from the composition local, then hand its text and the current unit lists to
 * ParcelLabel.read. The reading flag disables the button and changes its label while a read runs.
 */
package com.ralbedor.guard.n1.ui.simple

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.parcel.ParcelLabel
import com.ralbedor.guard.n1.scan.DocumentCameraRequest
import com.ralbedor.guard.n1.scan.DocumentShot
import com.ralbedor.guard.n1.scan.DocumentPhotoDialog
import com.ralbedor.guard.n1.parcel.LabelReading
import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.scan.LocalStillPhotoReader
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.PreparedSpark

import kotlinx.coroutines.launch

/**
 * Saves a [LabelNote] as its line and its recipient; an empty recipient restores as none, and
 * no note saves as an empty list.
 */
internal val LabelNoteSaver: Saver<LabelNote?, Any> = listSaver(
    save = { note -> note?.let { listOf(it.line, it.recipient.orEmpty()) } ?: emptyList() },
    restore = { if (it.isEmpty()) null else LabelNote(it[0], it[1].ifEmpty { null }) },
)

/**
 * One note line: a line read from the label ("De la etiqueta") is shown with the Spark on a
 * tinted card, any other line with a camera glyph. The recipient, if any, follows below.
 */
@Composable
internal fun LabelNoteLine(note: LabelNote) {
    // The choice is an exact text match, so any other wording of the line gets the plain camera
    // layout.
    val fromLabel = note.line == "De la etiqueta"
    val scheme = MaterialTheme.colorScheme
    val status = LocalGuardStatus.current
    val shape = MaterialTheme.shapes.small
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (fromLabel) {
                    // Clipping comes before the rectangular background, so the fill is cut to the
                    // small shape's rounded corners and matches the border drawn on the same
                    // shape.
                    Modifier
                        .clip(shape)
                        .background(status.agentBg, RectangleShape)
                        .border(GuardSize.hairline, status.agentLine, shape)
                        .padding(horizontal = GuardSpace.md, vertical = GuardSpace.sm)
                } else {
                    // An empty modifier leaves other lines without tint, border or padding.
                    Modifier
                },
            )
            .testTag("encomienda-nota-etiqueta")
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (fromLabel) {
            PreparedSpark()
        } else {
            Icon(
                painter = painterResource(R.drawable.ic_photo_camera),
                contentDescription = null,
                modifier = Modifier.size(GuardSize.icon),
                tint = scheme.onSurfaceVariant,
            )
        }
        Column {
            Text(
                text = note.line,
                style = if (fromLabel) MaterialTheme.typography.labelMedium else MaterialTheme.typography.bodyLarge,
                color = scheme.onSurfaceVariant,
            )
            // The recipient appears only when it is non-null, on one ellipsized line. Since
            // LabelNoteSaver restores an empty recipient as null, an empty recipient never shows
            // after a restore.
            note.recipient?.let { recipient ->
                Text(
                    text = recipient,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

/**
 * Button that photographs a parcel label with the document camera ([DocumentShot.Label]).
 * The photo is read by the still photo reader and what [ParcelLabel] makes of its text is
 * handed to [onRead]. The lists and [onRead] are kept with [rememberUpdatedState] so a late
 * read uses the current ones.
 */
@Composable
internal fun LabelReader(
    households: List<SiteUnit>,
    household: List<HouseholdUnit>,
    mayAct: Boolean,
    onRead: (LabelReading) -> Unit,
    onNoCamera: () -> Unit,
) {
    val context = LocalContext.current
    val readStill = LocalStillPhotoReader.current
    val scope = rememberCoroutineScope()
    val list by rememberUpdatedState(households)
    val roster by rememberUpdatedState(household)
    val deliver by rememberUpdatedState(onRead)
    // cameraOpen is saveable, so an open dialog comes back after recreation. The reading flag is
    // only remembered, so a recreation during a read resets it to false and re-enables the button.
    var cameraOpen by rememberSaveable { mutableStateOf(false) }
    var reading by remember { mutableStateOf(false) }
    var pickedUri by remember { mutableStateOf("") }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) {
            // A null uri means the picker closed with nothing chosen. That case is reported
            // through onNoCamera, the same callback used for a camera failure.
            onNoCamera()
        } else {
            pickedUri = uri.toString()
            reading = true
            scope.launch {
                val frame = try {
                    // When openInputStream yields null, the coroutine returns before reading and
                    // nothing is delivered. The finally block still clears the reading flag.
                    val jpeg = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: return@launch
                    // This call uses the same arguments as the camera path below, so both sources
                    // are read in the same way.
                    readStill(jpeg, false)
                } finally {
                    // The flag is cleared even when the read throws. The exception then leaves the
                    // coroutine, and deliver is never called.
                    reading = false
                }
                // Delivery happens after the flag is cleared and outside the try, so the button is
                // enabled again by the time onRead runs.
                deliver(ParcelLabel.read(frame.text, list, roster))
            }
        }
    }

    // The button is disabled when mayAct is false or while a read is running, and it shows
    // "Leyendo…" during that read.
    BigAction(
        label = if (reading) "Leyendo…" else "Leer etiqueta",
        icon = R.drawable.ic_photo_camera,
        onClick = {
            pickedUri = ""
            // Without a camera the label photo is picked from the device's documents.
            if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                // Setting this flag makes the dialog below compose on the next recomposition.
                cameraOpen = true
            } else {
                launcher.launch(arrayOf("image/*"))
            }
        },
        modifier = Modifier.fillMaxWidth().testTag("encomienda-leer-etiqueta"),
        style = BigActionStyle.Normal,
        enabled = mayAct && !reading,
    )
    // The early return keeps the dialog out of the composition unless it is open. Closing it only
    // takes setting cameraOpen back to false.
    if (!cameraOpen) return
    // Every callback closes the dialog first. A failure also reports onNoCamera, while a cancel
    // stays silent.
    DocumentPhotoDialog(
        DocumentCameraRequest(
            shot = DocumentShot.Label,
            onPhoto = { jpeg ->
                cameraOpen = false
                reading = true
                scope.launch {
                    // The bytes come straight from the camera here, so unlike the picker path
                    // there is no stream that can come back empty.
                    val frame = try {
                        readStill(jpeg, false)
                    } finally {
                        // Clears "Leyendo…" whether or not the read succeeds.
                        reading = false
                    }
                    // As in the picker path, the reading flag is already cleared when the result
                    // is delivered.
                    deliver(ParcelLabel.read(frame.text, list, roster))
                }
                Unit
            },
            onFailure = { cameraOpen = false; onNoCamera() },
            onCancel = { cameraOpen = false },
        ),
    )
}
