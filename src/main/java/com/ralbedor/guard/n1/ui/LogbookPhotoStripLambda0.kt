/*
 * Holds the strip's photo ids and loader so that invoking it with a Composer composes
 * LogbookPhotoStrip again with those same arguments.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.AndroidImageBitmap

/* Recomposition callback that re-runs LogbookPhotoStrip. */
internal class LogbookPhotoStripLambda0(
  private val items: List<String>,
  private val content: suspend (mediaId: String, thumb: Boolean) -> AndroidImageBitmap?,
  changed: Int,
  private val classId: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The strip is rebuilt from the values captured when this callback was created, not from any
   * newer list or loader.
   */
  override operator fun invoke(composer: Composer, force: Int) {
    when (classId) {
      0 -> {
        LogbookPhotoStrip(items, content, composer, updateChangedFlags(1))
      }

      else -> {
        LogbookPhotoStrip(items, content, composer, updateChangedFlags(1))
      }
    }
  }
}
