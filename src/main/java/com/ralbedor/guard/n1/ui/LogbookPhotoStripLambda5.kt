/*
 * Captures one photo id, its loader and a tap handler so that invoking it with a Composer composes
 * that photo again. A classId of 0 rebuilds the thumbnail tile, and any other value rebuilds the
 * full-screen viewer.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.AndroidImageBitmap

/* Recomposition callback that re-runs LogbookThumb or LogbookPhotoFull. */
internal class LogbookPhotoStripLambda5(
  private val mediaId: String,
  private val load: suspend (mediaId: String, thumb: Boolean) -> AndroidImageBitmap?,
  private val onTap: Function0<Unit>,
  changed: Int,
  private val classId: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, force: Int) {
    when (classId) {
      0 -> {
        LogbookThumb(mediaId, load, onTap, composer, updateChangedFlags(1))
      }

      else -> {
        // In this branch onTap serves as the viewer's close action.
        LogbookPhotoFull(mediaId, load, onTap, composer, updateChangedFlags(385))
      }
    }
  }
}
