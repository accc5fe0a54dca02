/*
 * Draws the residents search section into a ColumnScope: a heading, a search field with a camera
 * button for reading a plate, the plate photo dialog and a stack of status banners. All mutable
 * state (query, registered, refused, scanningPlate, plateNotice) belongs to the caller and is
 * written both here and by readPlate, so typing and a plate read reset the same messages. The
 * dialog is shown only while scanningPlate is true. Its photo callback closes it and reads the
 * plate in scope. Content stops early when there is no roster or no match.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.scan.DocumentCameraRequest
import com.ralbedor.guard.n1.scan.DocumentPhotoDialog
import com.ralbedor.guard.n1.scan.DocumentShot
import com.ralbedor.guard.n1.time.ChileTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

public class HouseholdSearchCardContent(
  private val query: MutableState<String>,
  private val scope: CoroutineScope,
  private val rosterAt: String?,
  private val rosterWarning: String?,
  private val formError: String?,
  private val units: List<HouseholdUnit>,
  private val hits: List<HouseholdPerson>,
  private val registered: MutableState<Registered?>,
  private val refused: MutableState<Boolean>,
  private val busy: Boolean,
  private val startPlateScan: Function0<Unit>,
  private val scanningPlate: MutableState<Boolean>,
  private val plateNotice: MutableState<String?>
) {
  @Composable
  public fun ColumnScope.Content(): Unit {
    Text("Residentes", modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(
        value = query.value,
        onValueChange = remember(query) {
          { text: String ->
            query.value = text
            // Any edit hides the last success banner and the refusal warning, so messages from an
            // earlier registration do not stay next to a new search.
            registered.value = null
            refused.value = false
          }
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Buscar") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = {
          IconButton(
              onClick = startPlateScan,
              modifier = Modifier.size(GuardSize.touch).semantics { contentDescription = "Leer patente" },
              enabled = !busy && !scanningPlate.value,
          ) {
            // No description here, because the button itself carries the «Leer patente» semantics
            // and the icon would only repeat it.
            Icon(Icons.Filled.CameraAlt, contentDescription = null)
          }
        },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
        singleLine = true,
    )
    // There are three callbacks, and each clears scanningPlate so the dialog closes: the first
    // receives the JPEG bytes, the second also wipes plateNotice, and the third only closes.
    if (scanningPlate.value) DocumentPhotoDialog(
        DocumentCameraRequest(
          DocumentShot.Plate,
          remember<(ByteArray) -> Unit>(scope, query) {
            { jpeg ->
              scanningPlate.value = false
              // scanningPlate is cleared before the launch, so the dialog is gone while the photo
              // is still being read. readPlate then fills query only if a plate was found, and it
              // sets plateNotice either way.
              scope.launch { readPlate(jpeg, query, registered, refused, plateNotice) }
            }
          },
          remember {
            {
              scanningPlate.value = false
              plateNotice.value = null
            }
          },
          remember { { scanningPlate.value = false } }))
    // Copied to a local so that the null check smart-casts.
    val notice = plateNotice.value
    if (notice != null) Text(notice, style = MaterialTheme.typography.bodyMedium)
    // The update time is shown only when shortClock yields non-null text for rosterAt in
    // ChileTime.ZONE.
    val shown = shortClock(rosterAt, ChileTime.ZONE)
    if (shown != null) {
      Text("Actualizada ".plus(shown), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
    if (rosterWarning != null) Banner("Sin señal", rosterWarning, Tone.Warn)
    val made = registered.value
    if (made != null) {
      Banner("Entrada de ".plus(made.name).plus(" en el teléfono"), "Su estado aparece en «Dentro ahora».", Tone.Info)
    }
    // The refusal banner needs both the refused flag and a formError; with no error text, nothing
    // is shown.
    if (refused.value && formError != null) Banner("No se registró", formError, Tone.Warn)
    // This applies only when there are no units and no roster time; an empty units list with a
    // roster time falls through to the search check. The return also skips the no-match message.
    if (units.isEmpty() && rosterAt == null) {
      Banner("Sin lista", "No hay lista de residentes en el teléfono. Se cargará cuando haya señal.", Tone.Warn)
      return
    }
    // isNotBlank means a query of only spaces shows no empty state; for example, "  " with zero
    // hits draws nothing here.
    if (query.value.isNotBlank() && hits.isEmpty()) {
      EmptyState("Nadie con ese dato. Usa «Registrar».")
      return
    }
  }
}
