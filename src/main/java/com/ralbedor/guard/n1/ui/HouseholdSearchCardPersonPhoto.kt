/*
 * Fetches a person's photo bytes through the photo callback, keyed by person id and etag, and
 * decodes them into the produced ImageBitmap state. A null fetch or undecodable bytes leave the
 * value null.
 */
package com.ralbedor.guard.n1.ui

import android.graphics.BitmapFactory
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.ralbedor.guard.n1.porter.HouseholdPerson

public suspend fun ProduceStateScope<ImageBitmap?>.loadPersonPhoto(
  person: HouseholdPerson,
  etag: String?,
  photo: suspend (String, String?) -> ByteArray?
): Unit {
  // When this returns null, the let below is skipped and value becomes null.
  val bytes = photo.invoke(person.id, etag)
  // decodeByteArray null ⇒ foto corrupta o formato no soportado.
  value = bytes?.let {
    BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap()
  }
}
