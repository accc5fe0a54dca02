package com.ralbedor.guard.n1.ui

import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import com.ralbedor.guard.n1.api.IncidentDto

/**
 * Logbook callbacks; all but loadPhoto have no default, so they are passed.
 */
data class LogbookActions(
  val refresh: () -> Unit,
  val showDay: (String) -> Unit,
  val loadNotes: (String) -> Unit,
  val addNote: (String, String, NoteBy, Boolean) -> Unit,
  val edit: (String, String) -> Unit,
  val photo: (IncidentDto, String, Uri) -> Unit,
  /** An entry photo by media id, the thumbnail when the flag is set; null when it can't be had. */
  val loadPhoto: suspend (String, Boolean) -> ImageBitmap? = { _, _ -> null },
)
