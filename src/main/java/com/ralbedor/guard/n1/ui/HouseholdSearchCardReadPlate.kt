package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.scan.StillPhotoReader

/**
 * Lee la foto ya tomada y deja la patente en la búsqueda. El aviso de la lectura
 * se muestra siempre, haya patente o no.
 */
public suspend fun readPlate(
  jpeg: ByteArray,
  query: MutableState<String>,
  registered: MutableState<Registered?>,
  refused: MutableState<Boolean>,
  plateNotice: MutableState<String?>
): Unit {
  val frame = StillPhotoReader.read(jpeg, false)
  val fill = EntryGaps.toPlateFill(EntryGaps.readPlatePhoto(frame))
  val plate = fill.plate
  // When no plate is read, the query and banners stay as they were. Only a found plate replaces
  // the search and clears the old result.
  if (plate != null) {
    query.value = plate
    registered.value = null
    refused.value = false
  }
  plateNotice.value = fill.notice
}
