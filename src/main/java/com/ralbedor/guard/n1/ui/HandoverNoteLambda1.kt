/*
 * Runs one of several one-argument callbacks, chosen by caseId, which is fixed when the object is
 * built, so an instance always runs the same branch. Each branch casts the argument to the type it
 * expects, then returns a value or Unit. An argument of another type throws ClassCastException at
 * the cast.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import com.ralbedor.guard.n1.api.ThreadReactionDto
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.porter.HouseholdVehicle
import kotlinx.serialization.json.JsonBuilder

/** One-argument callbacks shared by several screens, picked by [caseId]. */
class HandoverNoteLambda1(private val caseId: Int) : Function1<Any?, Any?> {
  override fun invoke(p0: Any?): Any? = when (caseId) {
      // Rebuilds a HandoverNote from the list [text, author name]. asking falls back to false. A
      // name that isn't in NoteBy makes valueOf throw IllegalArgumentException.
      0 -> { val it = p0 as List<Any?>
        HandoverNote(it[0] as String, NoteBy.valueOf(it[1] as String)) }
      // With ignoreUnknownKeys, JSON decoding skips fields that the target class does not declare,
      // instead of failing.
      1 -> { val builder = p0 as JsonBuilder
        builder.ignoreUnknownKeys = true
        Unit }
      // Builds a key from emoji, count and a 1/0 flag for the viewer's own reaction. For example,
      // "ok", 3, mine gives "ok:3:1".
      2 -> { val it = p0 as ThreadReactionDto
        "${it.emoji}:${it.count}:${if (it.mine) 1 else 0}" }
      3 -> { val builder = p0 as JsonBuilder
        builder.ignoreUnknownKeys = true
        Unit }
      4 -> { val config = p0 as SemanticsConfiguration
        Unit }
      5 -> { val config = p0 as SemanticsConfiguration
        // A polite live region lets screen readers announce changes without cutting off current
        // speech.
        config.liveRegion = LiveRegionMode.Polite
        Unit }
      6 -> { val config = p0 as SemanticsConfiguration
        // Marks the node as a heading, so screen readers can jump to it.
        config.heading()
        Unit }
      7 -> { val config = p0 as SemanticsConfiguration
        config.liveRegion = LiveRegionMode.Polite
        Unit }
      8 -> { val it = p0 as Propuesta
        Unit }
      // Null when no patrol is set. The site cases below likewise give null with no site.
      9 -> { val it = p0 as DutyUiState
        it.patrol?.id }
      10 -> { val it = p0 as DutyUiState
        it.patrol?.id }
      11 -> { val it = p0 as DutyUiState
        it.site?.id }
      12 -> { val state = p0 as DutyUiState
        state.site?.id }
      13 -> { val state = p0 as DutyUiState
        state.site?.id }
      14 -> { val it = p0 as DutyUiState
        it.site?.id }
      // Masking with 0xff keeps negative bytes at two hex digits: -1 gives "ff" and 10 gives "0a".
      15 -> { val b = p0 as Byte
        "%02x".format(b.toInt() and 0xff) }
      16 -> { val it = p0 as SemanticsConfiguration
        it.heading()
        Unit }
      17 -> { val it = p0 as SemanticsConfiguration
        it.liveRegion = LiveRegionMode.Polite
        Unit }
      18 -> { val it = p0 as SemanticsConfiguration
        Unit }
      19 -> { val config = p0 as SemanticsConfiguration
        config.heading()
        Unit }
      20 -> { val config = p0 as SemanticsConfiguration
        config.heading()
        Unit }
      21 -> { val config = p0 as SemanticsConfiguration
        config.heading()
        Unit }
      22 -> { val config = p0 as SemanticsConfiguration
        config.contentDescription = "Buscar con foto de patente"
        Unit }
      23 -> { val it = p0 as HouseholdVehicle
        it.plate }
      24 -> { val photo = p0 as CapturedPhoto
        Unit }
      25 -> { val text = p0 as String?
        Unit }
      26 -> { val index = p0 as Int
        Unit }
      27 -> { val config = p0 as SemanticsConfiguration
        config.contentDescription = "Quitar foto"
        Unit }
      28 -> { val config = p0 as SemanticsConfiguration
        config.contentDescription = "Cambiar foto"
        Unit }
      else -> { val config = p0 as SemanticsConfiguration
        Unit }
  }
}
