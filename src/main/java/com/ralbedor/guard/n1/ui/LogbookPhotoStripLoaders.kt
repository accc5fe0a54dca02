/*
 * Renders a logbook entry's photos with Compose as a horizontally scrolling row of thumbnails.
 * Tapping one opens a full-screen dialog for that photo. Both views use the same caller-supplied
 * load function, called with true for a thumbnail and false for the full image. Each view keeps
 * the result in remembered state keyed by the media id. The strip's own open state decides whether
 * the dialog exists, and clearing it closes the viewer.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cl.safedipro.guardia.R

/* Shows the thumbnail first, then replaces it with the full image when that loads. */
internal suspend fun loadFullBitmap(
  load: suspend (mediaId: String, thumb: Boolean) -> ImageBitmap?,
  mediaId: String,
  bitmap: MutableState<ImageBitmap?>,
) {
  // The thumbnail comes first so the viewer has something to draw while the full image loads; if
  // this returns null the screen stays black until the second call finishes.
  bitmap.value = load(mediaId, true)
  val full = load(mediaId, false)
  // A null full image leaves the thumbnail in place instead of blanking the viewer.
  if (full != null) bitmap.value = full
}

/* Loads the thumbnail and marks the load as failed when nothing came back. */
internal suspend fun loadThumbBitmap(
  load: suspend (mediaId: String, thumb: Boolean) -> ImageBitmap?,
  mediaId: String,
  bitmap: MutableState<ImageBitmap?>,
  failed: MutableState<Boolean>,
) {
  bitmap.value = load(mediaId, true)
  // failed is set only after the load returns, so while it is pending the tile shows neither image
  // nor icon.
  failed.value = bitmap.value == null
}

/**
 * The photos of a logbook entry: a row of thumbnails; tapping one opens it full screen over a
 * black background, with a close button in the corner.
 */
@Composable
fun LogbookPhotoStrip(
  items: List<String>,
  load: suspend (mediaId: String, thumb: Boolean) -> ImageBitmap?,
) {
  // Holds the media id of the photo open full screen, or null when none is; the dialog below
  // exists only while it is set.
  val open = remember { mutableStateOf<String?>(null) }
  Row(
    Modifier.horizontalScroll(rememberScrollState()).testTag("logbook-photos"),
    horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
  ) {
    items.forEach { mediaId -> LogbookThumb(mediaId, load) { open.value = mediaId } }
  }
  open.value?.let { mediaId ->
    Dialog(onDismissRequest = { open.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
      LogbookPhotoFull(mediaId, load) { open.value = null }
    }
  }
}

/** One thumbnail; a grey tile while loading, the image icon when it could not be loaded. */
@Composable
private fun LogbookThumb(
  mediaId: String,
  load: suspend (mediaId: String, thumb: Boolean) -> ImageBitmap?,
  onTap: () -> Unit,
) {
  // Keyed by mediaId, so a different photo in the same slot starts from empty state instead of
  // showing the previous bitmap.
  val bitmap = remember(mediaId) { mutableStateOf<ImageBitmap?>(null) }
  val failed = remember(mediaId) { mutableStateOf(false) }
  // Restarts the load whenever mediaId changes, cancelling the one still running.
  LaunchedEffect(mediaId) { loadThumbBitmap(load, mediaId, bitmap, failed) }
  Box(
    Modifier.size(GuardSize.touch).clip(MaterialTheme.shapes.small)
      .background(MaterialTheme.colorScheme.surfaceContainerHigh)
      .clickable(onClickLabel = "Ver foto", onClick = onTap)
      .testTag("logbook-photo-$mediaId"),
    contentAlignment = Alignment.Center,
  ) {
    // A loaded image takes precedence over the failed flag; with neither set, only the grey
    // background shows.
    val shown = bitmap.value
    if (shown != null) {
      Image(shown, "Foto", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    } else if (failed.value) {
      Icon(painterResource(R.drawable.ic_image), "Foto no disponible", Modifier.size(GuardSize.icon), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
  }
}

/** A photo full screen: the thumbnail at once, then the full image when it arrives. */
@Composable
private fun LogbookPhotoFull(
  mediaId: String,
  load: suspend (mediaId: String, thumb: Boolean) -> ImageBitmap?,
  onClose: () -> Unit,
) {
  val bitmap = remember(mediaId) { mutableStateOf<ImageBitmap?>(null) }
  LaunchedEffect(mediaId) { loadFullBitmap(load, mediaId, bitmap) }
  Box(Modifier.fillMaxSize().background(Color.Black).testTag("photo-viewer"), contentAlignment = Alignment.Center) {
    // Only the black background and the close button show until a load returns a bitmap.
    bitmap.value?.let { Image(it, "Foto", Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
    CloseButton(onClose)
  }
}

@Composable
private fun BoxScope.CloseButton(onClose: () -> Unit) {
  // Alignment.TopEnd comes from the BoxScope receiver, so this button can only be placed inside a
  // Box.
  IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp).testTag("photo-viewer-close")) {
    Icon(painterResource(R.drawable.ic_close), "Cerrar foto", tint = Color.White)
  }
}
