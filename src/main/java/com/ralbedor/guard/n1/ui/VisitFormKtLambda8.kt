/*
 * Runs one of many small callbacks, picked by the variant number fixed at construction. Many
 * branches set accessibility semantics on a SemanticsConfiguration (heading, button role, polite
 * live region, content description) and return Unit. Others convert values: they restore a
 * PhotoFlow or KnownFields from a saved list, take a row key, format a reaction label or step a
 * date back. Each branch casts its argument to the type it expects, so an argument of another type
 * fails with ClassCastException.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import com.ralbedor.guard.n1.porter.KnownFields
import com.ralbedor.guard.n1.porter.PhotoFlow
import com.ralbedor.guard.n1.porter.PhotoStep
import com.ralbedor.guard.n1.porter.PhotoTarget
import com.ralbedor.guard.n1.threads.ReactionUi
import java.time.LocalDate

class VisitFormKtLambda8(private val variant: Int) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        when (variant) {
            0 -> {
                // Restores a photo flow saved as [target name, flag]
                val parts = o as List<*>
                // An empty list gives a default PhotoFlow, so nothing saved means a fresh flow. A
                // non-empty list must hold both entries, or indexing throws.
                return if (parts.isEmpty()) {
                    PhotoFlow()
                } else {
                    // valueOf throws IllegalArgumentException when the stored name matches no
                    // PhotoTarget constant.
                    val target = PhotoTarget.valueOf(parts[0] as String)
                    val booleanValue = parts[1] as Boolean
                    // The flow resumes at the review step for that target with the stored flag,
                    // passing 0 as the second argument.
                    PhotoFlow(PhotoStep.Review(target, booleanValue), 0)
                }
            }
            1 -> {
                val row = o as LogRow
                return row.key
            }
            2 -> {
                val configuration = o as SemanticsConfiguration
                // With a polite live region, accessibility services announce changes to this node
                // without interrupting speech already in progress.
                configuration.liveRegion = LiveRegionMode.Polite
                return Unit
            }
            3 -> {
                val configuration = o as SemanticsConfiguration
                // heading() marks the node so screen readers can jump between headings.
                configuration.heading()
                return Unit
            }
            4 -> {
                val ui = o as ReactionUi
                // For example, emoji 👍, count 3 and mine true give "👍 3, incluida la tuya". With
                // mine false the suffix is empty.
                val own = if (ui.mine) ", incluida la tuya" else ""
                return "${ui.emoji} ${ui.count}$own"
            }
            5 -> {
                val configuration = o as SemanticsConfiguration
                configuration.heading()
                return Unit
            }
            6 -> {
                val configuration = o as SemanticsConfiguration
                configuration.heading()
                return Unit
            }
            7 -> {
                o as SemanticsConfiguration
                return Unit
            }
            8 -> {
                o as String
                return Unit
            }
            9 -> {
                val configuration = o as SemanticsConfiguration
                configuration.contentDescription = "Foto de patente"
                return Unit
            }
            10 -> {
                val configuration = o as SemanticsConfiguration
                configuration.contentDescription = "Leer c\u00e9dula"
                return Unit
            }
            11 -> {
                val fields = o as List<*>
                // The list needs at least ten entries, each a String or null, and they are mapped
                // in order to the ten KnownFields parameters. A shorter list throws
                // IndexOutOfBoundsException.
                return KnownFields(
                    fields[0] as String?, fields[1] as String?, fields[2] as String?,
                    fields[3] as String?, fields[4] as String?, fields[5] as String?, fields[6] as String?,
                    fields[7] as String?, fields[8] as String?, fields[9] as String?
                )
            }
            12, 13, 14 -> {
                val configuration = o as SemanticsConfiguration
                configuration.heading()
                return Unit
            }
            15 -> {
                val configuration = o as SemanticsConfiguration
                configuration.liveRegion = LiveRegionMode.Polite
                return Unit
            }
            16 -> {
                val configuration = o as SemanticsConfiguration
                configuration.contentDescription = "Cambiar nombre"
                return Unit
            }
            17, 18 -> {
                val configuration = o as SemanticsConfiguration
                configuration.heading()
                return Unit
            }
            19 -> {
                val configuration = o as SemanticsConfiguration
                // Setting both role and description makes the node read as a button labelled
                // "Ayuda".
                configuration.role = Role.Button
                configuration.contentDescription = "Ayuda"
                return Unit
            }
            20, 21 -> {
                val configuration = o as SemanticsConfiguration
                configuration.heading()
                return Unit
            }
            22, 23, 24 -> {
                val configuration = o as SemanticsConfiguration
                configuration.role = Role.Button
                return Unit
            }
            25 -> {
                val configuration = o as SemanticsConfiguration
                configuration.heading()
                return Unit
            }
            26 -> {
                val date = o as LocalDate
                // Returns the previous day, and LocalDate handles month and year rollover. The
                // input is left unchanged because LocalDate is immutable.
                return date.minusDays(1L)
            }
            27, 28 -> {
                val configuration = o as SemanticsConfiguration
                configuration.heading()
                return Unit
            }
            else -> {
                o as SemanticsConfiguration
                return Unit
            }
        }
    }
}
