package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.AndroidImageBitmap

/* Shows the thumbnail first, then replaces it with the full image when that loads. */
internal suspend fun loadFullBitmap(
  load: suspend (mediaId: String, thumb: Boolean) -> AndroidImageBitmap?,
  mediaId: String,
  bitmap: MutableState<AndroidImageBitmap?>,
) {
  // The thumbnail shows while the full image loads. A null thumbnail clears any earlier bitmap.
  bitmap.value = load(mediaId, true)
  val full = load(mediaId, false)
  // A null full image keeps the thumbnail instead of blanking it.
  if (full != null) bitmap.value = full
}

/* Loads the thumbnail and marks the load as failed when nothing came back. */
internal suspend fun loadThumbBitmap(
  load: suspend (mediaId: String, thumb: Boolean) -> AndroidImageBitmap?,
  mediaId: String,
  bitmap: MutableState<AndroidImageBitmap?>,
  failed: MutableState<Boolean>,
) {
  bitmap.value = load(mediaId, true)
  // Recomputed on every load, so a later success clears an earlier failure.
  failed.value = bitmap.value == null
}
