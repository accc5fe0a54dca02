/*
 * Callbacks that write into one captured MutableState, selected by classId. Most take text-field
 * input and store it: some cut it to a length cap, one rejects input that is too long, one
 * lowercases it, and two append dictated text. Other branches record text overflow from a layout
 * result, rewrite a HandoverNote kept in the state, store an auth method's wire value, forward the
 * string to a function held in the state, or register a dispose hook that clears the state. The
 * state is typed Any?, so each branch casts both p1 and state.value to what it expects, and a
 * mismatch throws ClassCastException.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult
import com.ralbedor.guard.n1.dictation.appendDictated
import com.ralbedor.guard.n1.porter.AuthMethod

class SosPanelLambda6(private val state: MutableState<Any?>, private val classId: Int) :
    Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? {
    when (classId) {
              0 -> {
                val t = p1 as String
                // The cap applies after joining, so the end of the new dictation is what gets cut.
                // If the joined text is 4010 characters, its last 10 are lost.
                state.value = (state.value as String).appendDictated(t).take(4000)
                return Unit
              }
              1 -> {
                val it = p1 as String
                (state.value as (String) -> Unit).invoke(it)
                return Unit
              }
              2 -> {
                val it = p1 as String
                // Over-long input is cut rather than refused, so pasting 1200 characters keeps the
                // first 1000.
                state.value = it.take(1000)
                return Unit
              }
              3 -> {
                val it = p1 as String
                state.value = it
                return Unit
              }
              4 -> {
                val it = p1 as String
                state.value = it
                return Unit
              }
              5 -> {
                val it = p1 as String
                state.value = it
                return Unit
              }
              6 -> {
                val it = p1 as String
                // Unlike the truncating branches, input over 280 characters is ignored completely.
                // A 281-character paste leaves the previous value in place.
                if (it.length <= 280) {
                  state.value = it
                }
                return Unit
              }
              7 -> {
                val result = p1 as TextLayoutResult
                // The flag only ever goes from false to true, so it stays set even if a later
                // layout fits. Checking it first skips writing true again on every layout pass.
                if (result.hasVisualOverflow && !(state.value as Boolean)) {
                  state.value = true
                }
                return Unit
              }
              8 -> {
                val it = p1 as String
                // Any edit marks the note as written by the guard and clears checked. copy keeps
                // every other field of the note.
                state.value =
                  (state.value as HandoverNote).copy(
                    text = it.take(4000),
                    by = NoteBy.Guard,
                    checked = false,
                  )
                return Unit
              }
              9 -> {
                val it = p1 as String
                state.value =
                  (state.value as HandoverNote).copy(
                    text = it.take(4000),
                    by = NoteBy.Guard,
                    checked = false,
                  )
                return Unit
              }
              10 -> {
                val it = p1 as String
                state.value = it
                return Unit
              }
              11 -> {
                val it = p1 as String
                // Kotlin's lowercase() does not depend on the device locale, so "ABC" is stored as
                // "abc" everywhere.
                state.value = it.lowercase()
                return Unit
              }
              12 -> {
                val it = p1 as String
                state.value = it
                return Unit
              }
              13 -> {
                val it = p1 as String
                state.value = it
                return Unit
              }
              14 -> {
                val it = p1 as String
                state.value = it.take(500)
                return Unit
              }
              15 -> {
                val it = p1 as String
                state.value = it.take(500)
                return Unit
              }
              16 -> {
                val it = p1 as String
                state.value = it
                return Unit
              }
              17 -> {
                val t = p1 as String
                // Works the same way as branch 0 but caps at 1000 characters, so a joined length
                // of 1005 drops the last 5.
                state.value = (state.value as String).appendDictated(t).take(1000)
                return Unit
              }
              18 -> {
                val scope = p1 as DisposableEffectScope
                // Returns the dispose result that DisposableEffect requires. When the effect
                // leaves composition or its keys change, the state is reset to null.
                return scope.onDispose { state.value = null }
              }
              19 -> {
                val it = p1 as String
                // Cut to 100 characters rather than refused.
                state.value = it.take(100)
                return Unit
              }
              20 -> {
                val it = p1 as String
                state.value = it
                return Unit
              }
              21 -> {
                val it = p1 as String
                // Cut to 80 characters, so an 81-character input loses its last character.
                state.value = it.take(80)
                return Unit
              }
              22 -> {
                val it = p1 as String
                state.value = it
                return Unit
              }
              23 -> {
                val method = p1 as AuthMethod
                // Stores the method's wire string, not the method itself, so readers of this state
                // see only text.
                state.value = method.wire
                return Unit
              }
              24 -> {
                val it = p1 as String
                state.value = it
                return Unit
              }
              25 -> {
                val it = p1 as String
                state.value = it
                return Unit
              }
              26 -> {
                val it = p1 as String
                // Caps at 280 by cutting, whereas branch 6 refuses input of that length instead.
                state.value = it.take(280)
                return Unit
              }
              27 -> {
                val it = p1 as String
                state.value = it
                return Unit
              }
              28 -> {
                val it = p1 as String
                state.value = it
                return Unit
              }
              else -> {
                val it = p1 as String
                state.value = it
                return Unit
              }
            }
  }
}
