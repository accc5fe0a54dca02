/*
 * Creates initial values, selected by classId, that are mostly MutableState holders built with
 * neverEqualPolicy. Under that policy every assignment counts as a change and notifies readers,
 * even when the new value equals the old one. Branch 1 returns a new SosHandle, and branch 5
 * returns Unit rather than a state. Each call builds a new object, so keeping a single instance
 * across calls is left to the caller.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import com.ralbedor.guard.n1.porter.KnownFields
import com.ralbedor.guard.n1.porter.PhotoFlow

class SosPanelLambda5(private val classId: Int) : Function0<Any?> {
  override fun invoke(): Any {
    when (classId) {
              // Text fields start empty, and assigning "" again still notifies readers because of
              // neverEqualPolicy.
              0 -> return mutableStateOf("", neverEqualPolicy())
              1 -> return SosHandle()
              2 -> return mutableStateOf(false, neverEqualPolicy())
              3 -> return mutableStateOf(false, neverEqualPolicy())
              4 -> return mutableStateOf("", neverEqualPolicy())
              5 -> return Unit
              6 -> return mutableStateOf(false, neverEqualPolicy())
              7 -> return mutableStateOf(false, neverEqualPolicy())
              8 -> return mutableStateOf(false, neverEqualPolicy())
              9 -> return mutableStateOf("", neverEqualPolicy())
              10 -> return mutableStateOf("", neverEqualPolicy())
              11 -> return mutableStateOf("", neverEqualPolicy())
              12 -> return mutableStateOf("", neverEqualPolicy())
              13 -> return mutableStateOf("", neverEqualPolicy())
              14 -> return mutableStateOf("", neverEqualPolicy())
              15 -> return mutableStateOf("", neverEqualPolicy())
              16 -> return mutableStateOf(false, neverEqualPolicy())
              17 -> return mutableStateOf("", neverEqualPolicy())
              18 -> return mutableStateOf("", neverEqualPolicy())
              19 -> return mutableStateOf("", neverEqualPolicy())
              20 -> return mutableStateOf(false, neverEqualPolicy())
              // Each call creates a fresh KnownFields, so separate invocations never share one
              // instance.
              21 -> return mutableStateOf(KnownFields(), neverEqualPolicy())
              // Nullable states start at null, which keeps "nothing set" distinct from an empty
              // value.
              22 -> return mutableStateOf<InlineEdit?>(null, neverEqualPolicy())
              23 -> return mutableStateOf<Map<String, String>?>(null, neverEqualPolicy())
              24 -> return mutableStateOf<Map<String, String>?>(null, neverEqualPolicy())
              25 -> return mutableStateOf(PhotoFlow(), neverEqualPolicy())
              26 -> return mutableStateOf(false, neverEqualPolicy())
              27 -> return mutableStateOf(false, neverEqualPolicy())
              // This is the only text state whose default is not empty. Any id outside 0 to 28
              // falls through to an empty-string state.
              28 -> return mutableStateOf("visit", neverEqualPolicy())
              else -> return mutableStateOf("", neverEqualPolicy())
            }
  }
}
