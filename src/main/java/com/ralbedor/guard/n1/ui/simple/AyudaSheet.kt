/*
 * Builds the help flow for rounds: AyudaTap shows a card that opens AyudaSheet, and the sheet
 * loads one help item and lists its steps with AyudaPaso. The sheet fetches the catalog through
 * AyudaStore on the io dispatcher. When the item arrives it is saved as JSON in the store's shared
 * preferences, and when it does not, the saved copy is used instead. A null load state means
 * loading, Unavailable offers a retry, and Ready shows the question, the steps, an optional video
 * and the manual link.
 */
package com.ralbedor.guard.n1.ui.simple

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.AyudaCatalogDto
import com.ralbedor.guard.n1.api.AyudaItemDto
import com.ralbedor.guard.n1.ayuda.AyudaKeep
import com.ralbedor.guard.n1.ayuda.AyudaLoad
import com.ralbedor.guard.n1.ayuda.AyudaStore
import com.ralbedor.guard.n1.ui.GuardSheet
import com.ralbedor.guard.n1.ui.GuardSpace
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Un paso numerado de la ayuda; se lee como "Paso N. texto".
 */
@Composable
fun AyudaPaso(number: Int, text: String) {
  val scheme = MaterialTheme.colorScheme
  // Merging descendants lets accessibility services read the row as one node with this
  // description, instead of the number and the text on their own.
  Row(
    modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) { contentDescription = "Paso $number. $text" },
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // The number sits in a 32 dp primary-colored circle, and the step text takes the remaining
    // width through weight 1.
    Surface(
      modifier = Modifier.size(32.dp),
      shape = CircleShape,
      color = scheme.primary,
      contentColor = scheme.onPrimary,
    ) {
      Box(contentAlignment = Alignment.Center) {
        Text(text = "$number", style = MaterialTheme.typography.titleMedium)
      }
    }
    Text(text = text, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
  }
}

/**
 * Hoja de ayuda de la ronda: la pide al servidor y la guarda; si no llega, usa la copia guardada.
 */
@Composable
fun AyudaSheet(store: AyudaStore, io: CoroutineDispatcher = Dispatchers.IO, onDismiss: () -> Unit) {
  // Incrementing this key restarts the LaunchedEffect below, and that is how Reintentar triggers a
  // new fetch.
  val reloadKey = remember { mutableIntStateOf(0) }
  val load = remember { mutableStateOf<AyudaLoad?>(null) }
  // The "ronda" key is constant, so the effect runs again only when reloadKey changes or the sheet
  // re-enters composition.
  LaunchedEffect("ronda", reloadKey.intValue) {
    // Resetting to null at the start of each run makes a retry show the loading text again.
    load.value = null
    // The fetch, the preference write and the JSON decode all run on io, and the result is
    // assigned back in the effect's own context.
    load.value = withContext(io) {
      // A non-Ok result, a value that is not an AyudaCatalogDto, or a catalog with no item whose
      // modulo is ronda all give null here, and the code falls back to the saved copy.
      val dto = ((store.fetch("guardia", "ronda") as? ApiResult.Ok)?.value as? AyudaCatalogDto)?.items?.firstOrNull { it.modulo == "ronda" }
      val prefs = store.keep.store
      if (dto != null) {
        // Each successful fetch overwrites the saved copy under the key ronda, so the fallback is
        // the most recently fetched item.
        prefs.edit { putString("ronda", AyudaStore.JSON.encodeToString(AyudaItemDto.serializer(), dto)) }
        AyudaLoad.Ready(dto, remote = true)
      } else {
        // Una copia guardada que no se puede leer cuenta como ausente.
        val cached = prefs.getString("ronda", null)?.let {
          runCatching { AyudaStore.JSON.decodeFromString(AyudaItemDto.serializer(), it) }.getOrNull()
        }
        // With no server item and no readable saved copy, the sheet shows the retry state.
        if (cached != null) AyudaLoad.Ready(cached, remote = false) else AyudaLoad.Unavailable
      }
    }
  }
  GuardSheet(onDismiss, false) {
    // Reading load.value here means each assignment in the effect recomposes the sheet.
    when (val shown = load.value) {
      null -> Text("Cargando ayuda…", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
      AyudaLoad.Unavailable -> {
        Text("¿Cómo hago una ronda?", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.semantics { heading() })
        Text("No se pudo cargar la ayuda. Revisa la conexión.", style = MaterialTheme.typography.bodyLarge)
        OutlinedButton(onClick = { reloadKey.intValue++ }, modifier = Modifier.heightIn(min = MinTap)) { Text("Reintentar") }
      }
      is AyudaLoad.Ready -> {
        val item = shown.item
        Text(item.pregunta, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.semantics { heading() })
        // A saved copy is marked, so the guard knows it may be older than the server's.
        if (!shown.remote) Text("Sin conexión: ayuda guardada", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Steps are numbered from 1 by their position in the list.
        item.pasos.forEachIndexed { index, paso -> AyudaPaso(index + 1, paso) }
        // The handler is read during composition because a composition local cannot be read inside
        // the onClick lambdas below.
        val uriHandler = LocalUriHandler.current
        // runCatching keeps an exception from openUri from escaping the click handler.
        item.video?.let { video ->
          OutlinedButton(onClick = { runCatching { uriHandler.openUri(video.url) } }, modifier = Modifier.fillMaxWidth().heightIn(min = MinTap)) {
            // The duration in seconds is shown as minutes and zero-padded seconds, so 125 becomes
            // 2:05.
            Text("Ver video (${video.duracionSegundos / 60}:${"%02d".format(video.duracionSegundos % 60)})")
          }
        }
        TextButton(onClick = { runCatching { uriHandler.openUri(item.manualUrl) } }, modifier = Modifier.fillMaxWidth().heightIn(min = MinTap)) { Text("Abrir el manual") }
      }
    }
  }
}

/**
 * Tarjeta que abre la hoja de ayuda de la ronda.
 */
@Composable
fun AyudaTap(
  modifier: Modifier = Modifier,
  store: AyudaStore = LocalContext.current.let { context ->
    remember(context) {
      // The store is built once per context. The lambda reads the access token each time it runs,
      // not when the store is created, and saved copies go to the ayuda-guardia preferences file.
      AyudaStore(
        { rol, modulo -> GuardApiClient(ApiEndpoints.base, GuardCredentialStore.get(context).accessToken()).ayuda(rol, modulo) },
        AyudaKeep(context.applicationContext.getSharedPreferences("ayuda-guardia", Context.MODE_PRIVATE)),
      )
    }
  },
  scheduler: CoroutineDispatcher = Dispatchers.IO,
) {
  // The sheet is composed only while this is true, so every opening creates new sheet state and
  // starts a fresh load.
  val showSheet = remember { mutableStateOf(false) }
  Surface(onClick = { showSheet.value = true }, shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceContainerLow, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant), modifier = modifier.defaultMinSize(minHeight = MinTap).semantics { contentDescription = "¿Cómo hago una ronda?" }) { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) { Text("i", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary); Text("¿Cómo hago una ronda?", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary) } }
  if (showSheet.value) {
    // The card's scheduler parameter becomes the sheet's io dispatcher, which lets callers replace
    // Dispatchers.IO.
    AyudaSheet(
      store = store,
      io = scheduler,
      onDismiss = { showSheet.value = false },
    )
  }
}
