/*
 * Dispatches on classId to one of many small lambda bodies. Most take a Compose
 * SemanticsConfiguration and set an accessibility property (content description, heading, live
 * region or button role) before returning Unit. A few map a value to a string instead: a byte to
 * hex, a step and its mark to one label, a string to its initial, or a string passed through
 * unchanged. One sets an option on a kotlinx JSON builder. The id is fixed when the instance is
 * built, so each instance acts as exactly one body, and the caller must pass the type that body
 * casts to or a ClassCastException is thrown.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import kotlinx.serialization.json.JsonBuilder

/**
 * Ids 0 through 28 each select their own branch, and any other id, negative ones included, runs
 * the else branch.
 */
class SosPanelLambda3(private val classId: Int) : Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? {
    when (classId) {
              0 -> {
                val it = p1 as SemanticsConfiguration
                return Unit
              }
              1 -> {
                val it = p1 as String
                return Unit
              }
              2 -> {
                val semantics = p1 as SemanticsConfiguration
                semantics.contentDescription = "Abrir foto"
                return Unit
              }
              3 -> {
                val semantics = p1 as SemanticsConfiguration
                semantics.heading()
                return Unit
              }
              4 -> {
                val it = p1 as SemanticsConfiguration
                return Unit
              }
              5 -> {
                val semantics = p1 as SemanticsConfiguration
                semantics.heading()
                return Unit
              }
              6 -> {
                // The cast checks only that p1 is a Pair, while the element types are checked when
                // s and m are used in the template. For example, a label "Paso" with words "ok"
                // yields "Paso: ok".
                val (s, m) = p1 as Pair<OverrideStep, StepMark>
                return "${s.label}: ${m.words}"
              }
              7 -> {
                val semantics = p1 as SemanticsConfiguration
                semantics.heading()
                // A polite live region tells accessibility services to announce changes to this
                // heading once current speech finishes, without interrupting it.
                semantics.liveRegion = LiveRegionMode.Polite
                return Unit
              }
              8 -> {
                // Two-digit lowercase hex of the unsigned byte value
                return "%02x".format((p1 as Byte).toInt() and 0xff)
              }
              9 -> {
                val it = p1 as String
                return Unit
              }
              10 -> {
                val it = p1 as String
                // On an empty string take(1) returns "", so the result is "" rather than an
                // exception. For "ana" the result is "A".
                return it.take(1).uppercase()
              }
              11 -> {
                val semantics = p1 as SemanticsConfiguration
                return Unit
              }
              12 -> {
                val it = p1 as String
                return Unit
              }
              13 -> {
                p1 as Long
                return Unit
              }
              14 -> {
                val it = p1 as String
                return it
              }
              15 -> {
                val semantics = p1 as SemanticsConfiguration
                semantics.heading()
                return Unit
              }
              16 -> {
                val semantics = p1 as SemanticsConfiguration
                // An assertive live region asks accessibility services to announce changes at
                // once, interrupting current speech.
                semantics.liveRegion = LiveRegionMode.Assertive
                return Unit
              }
              17 -> {
                val semantics = p1 as SemanticsConfiguration
                semantics.heading()
                return Unit
              }
              18 -> {
                val semantics = p1 as SemanticsConfiguration
                // Marking the node as a button lets screen readers announce it as one even if it
                // is not a Button composable.
                semantics.role = Role.Button
                return Unit
              }
              19 -> {
                val builder = p1 as JsonBuilder
                // With this setting, decoding skips JSON object keys that have no matching
                // property instead of throwing.
                builder.ignoreUnknownKeys = true
                return Unit
              }
              20 -> {
                // Uses the same masking as branch 8, so byte 0x0a gives "0a" and byte -128 gives
                // "80".
                return "%02x".format((p1 as Byte).toInt() and 0xff)
              }
              21 -> {
                val semantics = p1 as SemanticsConfiguration
                semantics.contentDescription = "SOS: pedir ayuda urgente"
                return Unit
              }
              22 -> {
                val it = p1 as SemanticsConfiguration
                return Unit
              }
              23 -> {
                val semantics = p1 as SemanticsConfiguration
                semantics.liveRegion = LiveRegionMode.Assertive
                return Unit
              }
              24 -> {
                val semantics = p1 as SemanticsConfiguration
                semantics.heading()
                return Unit
              }
              25 -> {
                val semantics = p1 as SemanticsConfiguration
                semantics.liveRegion = LiveRegionMode.Polite
                return Unit
              }
              26 -> {
                val semantics = p1 as SemanticsConfiguration
                semantics.heading()
                return Unit
              }
              27 -> {
                val semantics = p1 as SemanticsConfiguration
                semantics.heading()
                return Unit
              }
              28 -> {
                val semantics = p1 as SemanticsConfiguration
                return Unit
              }
              else -> {
                val it = p1 as SemanticsConfiguration
                return Unit
              }
            }
  }
}
