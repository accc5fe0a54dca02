/*
 * Supplies slot composables for an incident photo section: a centered 28 dp close icon and two
 * attach slots that emit no UI.
 */
package com.ralbedor.guard.n1.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.evidence.CameraCaptureScreen
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.evidence.PhotoStore
import com.ralbedor.guard.n1.evidence.jpegPreview
import com.ralbedor.guard.n1.ui.simple.BigAction
import com.ralbedor.guard.n1.ui.simple.BigActionStyle
import com.ralbedor.guard.n1.ui.simple.MinTap
import com.ralbedor.guard.n1.ui.simple.StatusChip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val incidentPhotoLambda: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        // The fixed 28 dp size replaces the 24 dp Icon default. The Box centers the icon only when
        // the incoming constraints are larger than it.
        Icon(painter = painterResource(R.drawable.ic_close), contentDescription = null, modifier = Modifier.size(size = 28.dp))
    }
}

/**
 * Invoking it emits no UI, so it can fill a required slot without drawing anything.
 */
internal val incidentPhotoAttachLambda: @Composable () -> Unit = {
}

internal val incidentPhotoAttachAltLambda: @Composable () -> Unit = {
}

/*
 * Compose UI for attaching photo evidence to an incident report and to a checkpoint action. Each
 * section picks one of three views from the state it receives: a live camera when the camera flag
 * is set, a thumbnail row with a remove control when a photo exists, or an add button otherwise.
 * Every add path goes through rememberCameraOpener, which calls the actions' open when the camera
 * permission is granted and otherwise launches the system document picker, sending a chosen image
 * to captured. Thumbnails decode their preview on the IO dispatcher, and the decode restarts
 * whenever the photo path changes.
 */
/** Tamano de las miniaturas de foto. */
val REPORT_THUMBNAIL = 72.dp

/** Miniatura del adjunto del punto: mismo tamano que [REPORT_THUMBNAIL]. */
val THUMBNAIL = REPORT_THUMBNAIL

/**
 * Adjuntar la foto DENTRO de la accion del checkpoint, en el mismo form inline del punto.
 */
@Composable
fun CheckpointPhotoSection(
  state: DutyUiState,
  actions: IncidentPhotoActions,
) {
  // Maps the checkpoint's state onto the shared section. When there is no pending action form, the
  // safe call yields a null photo, so the section shows the add button.
  PhotoAttachSection(
    photo = state.pendingActionForm?.photo,
    cameraOpen = state.checkpointCameraOpen,
    busy = state.busy,
    actions = actions,
    siteName = state.site?.name,
  )
}

/**
 * Shows the main incident photo and, on request, the extra report photos. When showActions is
 * false and there is no photo, nothing is drawn for the main slot. The extras block still depends
 * only on addMoreAsInlineLastItem, the camera flag and the main photo.
 */
@Composable
fun IncidentPhotoSection(
  state: DutyUiState,
  actions: IncidentPhotoActions,
  modifier: Modifier = Modifier,
  addMoreAsInlineLastItem: Boolean = false,
  showActions: Boolean = true,
) {
  // Primary opener. With the permission granted, it calls actions.open, which is used both to add
  // the first photo and to replace it from the thumbnail.
  val openCamera = rememberCameraOpener(actions)
  // Opener para fotos extra: las mismas acciones con open = addMore.
  val openExtraCamera =
    rememberCameraOpener(
      IncidentPhotoActions(
        addMore = actions.addMore,
        captured = actions.captured,
        close = actions.close,
        remove = actions.remove,
        open = actions.addMore,
        removeMore = actions.removeMore,
        removeAll = actions.removeAll,
      ),
    )

  val incidentPhoto = state.incidentPhoto
  // Order matters here. An open camera hides even an existing photo, and the add button only
  // appears when both earlier branches fail.
  when {
    // Camara en vivo dentro del mismo bloque.
    state.incidentCameraOpen ->
      Box(Modifier.fillMaxWidth().then(modifier).testTag("incident-camera")) {
        // Passes captured as the first callback. The second callback forwards its message to
        // close, and the third closes with null.
        CameraCaptureScreen(
          actions.captured,
          { message -> actions.close(message) },
          { actions.close(null) },
          place = state.site?.name,
          cancelLabel = "Sin foto",
        )
      }
    incidentPhoto != null ->
      Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
      ) {
        // A single busy flag disables both replacing and removing while work is in progress.
        val enabled = !state.busy
        // El thumbnail abre la camara para reemplazar la evidencia.
        Box(
          Modifier
            .clickable(
              enabled = enabled,
              onClickLabel = "Cambiar foto",
              onClick = openCamera,
            )
            .semantics { role = Role.Button },
          contentAlignment = Alignment.TopStart,
        ) {
          PhotoThumbnail(incidentPhoto, REPORT_THUMBNAIL)
        }
        StatusChip(
          "Foto lista",
          R.drawable.ic_photo_camera,
          Tone.Ok,
          Modifier.testTag("incident-photo-ready"),
        )
        // The weighted spacer takes the free width, which pins the remove button to the row's end.
        Spacer(Modifier.weight(1f))
        RemovePhotoButton(enabled = enabled, onClick = actions.remove)
      }
    else ->
      if (showActions) {
        BigAction(
          "Agregar foto",
          R.drawable.ic_add_a_photo,
          openCamera,
          Modifier.fillMaxWidth(),
          BigActionStyle.Outline,
          false,
          enabled = !state.busy,
        )
      }
  }

  // Fotos extra del reporte, cada una con su quitar individual (removeMore).
  if (addMoreAsInlineLastItem && !state.incidentCameraOpen && incidentPhoto != null) {
    MoreReportPhotos(state = state, actions = actions, openExtraCamera = openExtraCamera)
  }
}

/** Las fotos extra listadas como miniaturas con su quitar (removeMore), y el boton para agregar otra. */
@Composable
fun MoreReportPhotos(
  state: DutyUiState,
  actions: IncidentPhotoActions,
  openExtraCamera: () -> Unit,
) {
  // The list index is what removeMore receives. Removing index 0 of two photos passes 0, and the
  // remaining photo then renders at index 0 on the next composition.
  state.reportMorePhotos.forEachIndexed { i, photo ->
    Row(
      Modifier
        .fillMaxWidth()
        .testTag("report-more-photo-$i"),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      PhotoThumbnail(photo, REPORT_THUMBNAIL)
      StatusChip(
        "Foto lista",
        R.drawable.ic_photo_camera,
        Tone.Ok,
      )
      Spacer(Modifier.weight(1f))
      RemovePhotoButton(enabled = !state.busy, onClick = { actions.removeMore(i) })
    }
  }
  // The add button shows only while fewer than two extras are listed. With 0 or 1 extras it
  // appears, and with 2 it is hidden.
  if (state.reportMorePhotos.size < 2) {
    BigAction(
      "Otra foto",
      R.drawable.ic_add_a_photo,
      openExtraCamera,
      Modifier.fillMaxWidth().testTag("report-more-photo"),
      BigActionStyle.Outline,
      false,
      enabled = !state.busy,
    )
  }
}

/**
 * Boton de quitar foto: tap minimo, X centrada, un click.
 */
@Composable
fun RemovePhotoButton(
  enabled: Boolean,
  onClick: () -> Unit,
) {
  // A fixed MinTap-sized surface with a centred 16dp close icon, so the tap target stays the same
  // size whatever the icon size is.
  val scheme = MaterialTheme.colorScheme
  Surface(
    onClick = onClick,
    enabled = enabled,
    shape = MaterialTheme.shapes.large,
    color = scheme.surfaceContainerLow,
    border = BorderStroke(1.dp, scheme.outlineVariant),
    modifier = Modifier.size(MinTap).semantics {},
  ) {
    Box(contentAlignment = Alignment.Center) {
      Icon(painterResource(R.drawable.ic_close), contentDescription = null, modifier = Modifier.size(16.dp))
    }
  }
}

/**
 * Adjunto de foto del punto: camara abierta, miniatura con cambiar/quitar, o boton para agregar.
 */
@Composable
fun PhotoAttachSection(
  photo: CapturedPhoto?,
  cameraOpen: Boolean,
  busy: Boolean,
  actions: IncidentPhotoActions,
  siteName: String?,
) {
  // Remembered flag that is set when the picker fallback returns no image, and cleared on each tap
  // of the add button.
  var noCamera by remember { mutableStateOf(false) }
  val openCamera = rememberCameraOpener(actions) { noCamera = true }

  when {
    cameraOpen ->
      Box(Modifier.fillMaxWidth().height(460.dp).testTag("checkpoint-camera")) {
        CameraCaptureScreen(
          actions.captured,
          { message -> actions.close(message) },
          { actions.close(null) },
          place = siteName,
        )
      }
    // The Quitar button calls actions.remove. When the parent then passes a null photo, the
    // section falls back to the add button.
    photo != null ->
      Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        PhotoThumbnail(photo, THUMBNAIL)
        Column(Modifier.weight(1f)) {
          Text("✓ Foto adjunta", modifier = Modifier.testTag("checkpoint-photo-ready"), style = MaterialTheme.typography.bodyLarge)
          Row(verticalAlignment = Alignment.Top) {
            TextButton(onClick = openCamera, enabled = !busy, modifier = Modifier.heightIn(min = 48.dp)) { Text("Cambiar") }
            TextButton(onClick = actions.remove, enabled = !busy, modifier = Modifier.heightIn(min = 48.dp)) { Text("Quitar") }
          }
        }
      }
    else ->
      OutlinedButton(
        onClick = {
          noCamera = false
          openCamera()
        },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
      ) { Text("Foto (opcional)") }
  }
  // The hint shows only when the last attempt produced no image and the point still has no photo
  // with the camera closed.
  if (noCamera && photo == null && !cameraOpen) {
    Text("Sin permiso de cámara el punto se marca sin foto.", style = MaterialTheme.typography.bodySmall)
  }
}

@Composable
fun PhotoThumbnail(photo: CapturedPhoto, size: Dp) {
  // The context is captured here because the producer coroutine runs outside composition.
  val context = LocalContext.current
  // Vista previa decodificada fuera del hilo principal; null si falla la lectura.
  val image by produceState<ImageBitmap?>(null, photo.path) {
    value = withContext(Dispatchers.IO) {
      // Any exception from reading or decoding becomes null, so the box stays an empty tinted
      // square instead of crashing.
      runCatching { jpegPreview(216, PhotoStore(context).read(photo)) }.getOrNull()
    }
  }
  Box(
    Modifier
      .size(size)
      .clip(MaterialTheme.shapes.small)
      .background(MaterialTheme.colorScheme.surfaceContainerHigh),
  ) {
    // Crop fills the square from the preview, cutting overflow from the longer side.
    image?.let {
      Image(it, contentDescription = "Foto adjunta", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
  }
}

/**
 * Devuelve la accion que abre la camara con [IncidentPhotoActions.open]; si falta el permiso,
 * recurre al selector del sistema y llama a [onDenied] cuando no hay resultado.
 */
@Composable
@Suppress("ComposableNaming")
fun rememberCameraOpener(actions: IncidentPhotoActions, onDenied: () -> Unit = {}): () -> Unit {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // The launcher is registered during composition, as the activity-result API requires, and is
  // reused by each invocation of the returned lambda.
  val launcher =
    rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
      if (uri != null) {
        scope.launch { pickedPhotoFrom(context.applicationContext as Application, uri)?.let(actions.captured) ?: onDenied() }
      } else {
        onDenied()
      }
    }
  return {
    // The permission is checked each time the lambda runs, not at composition. A permission
    // granted later therefore takes effect on the next tap.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      actions.open()
    } else {
      // OpenDocument receives a MIME filter array. A chosen image is stored as a photo and goes to
      // captured, while a cancel or an unreadable image runs onDenied.
      launcher.launch(arrayOf("image/*"))
    }
  }
}
