package com.ralbedor.guard.n1.ui

import android.net.Uri
import com.ralbedor.guard.n1.api.IncidentDto

/**
 * Logbook callbacks; none has a default, so every one is passed.
 */
data class LogbookActions(
  val refresh: () -> Unit,
  val showDay: (String) -> Unit,
  val loadNotes: (String) -> Unit,
  val addNote: (String, String, NoteBy, Boolean) -> Unit,
  val edit: (String, String) -> Unit,
  val photo: (IncidentDto, String, Uri) -> Unit,
)
