/*
 * Renders the RUT-matching widgets of the gate screen: a list of book entries whose RUT prefix
 * matching the typed text is drawn bold, a wrapping row of suggestion chips, and the outlined chip
 * button that row uses. RutMatchList counts the typed digits, walks the formatted RUT to find how
 * much of it to embolden, then adds a frequent or last-visit tag and the unit. It passes each row
 * a remembered tap from destinationChipClick, which drops taps while the list is disabled.
 * SuggestionRow turns each suggestion into a GateChip and picks the icon by whether it is
 * Suggestion.Frequent.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import com.ralbedor.guard.n1.porter.BookEntry
import com.ralbedor.guard.n1.porter.KnownVisitors
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.ui.GuardSpace
import androidx.annotation.DrawableRes
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.porter.Suggestion
import com.ralbedor.guard.n1.ui.GuardSize

/**
 * Entradas que coinciden con el RUT que se va escribiendo; tocar una la entrega a [onPick].
 */
@Composable
fun RutMatchList(
    matches: List<BookEntry>,
    typed: String,
    enabled: Boolean,
    nowMs: Long,
    onPick: (BookEntry) -> Unit,
) {
    // Only digits and uppercase 'K' count, so dots, dashes and a lowercase 'k' in the typed text
    // do not advance the highlight; "12.345" counts 5.
    val typedDigits = typed.count { it.isDigit() || it == 'K' }
    // Style for the matched prefix: bold and in the theme's primary colour.
    val bold = SpanStyle(fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
    MesonCard(
        matches,
        Modifier.padding(vertical = GuardSpace.sm),
    ) { item ->
        val entry = item as BookEntry
        val document = buildAnnotatedString {
            val doc = Rut.format(entry.docNumber)
            // Marca el prefijo del RUT formateado que cubre los dígitos ya tipeados (sin contar '.' ni '-').
            var shown = 0
            var cut = 0
            // Example: doc "12.345.678-9" and typedDigits 5 step past 1, 2, '.', 3, 4, 5, ending
            // at shown 5 and cut 6, so "12.345" is bold. If more digits were typed than the RUT
            // has, cut stops at doc.length and the whole RUT is bold. With 0 typed, nothing is
            // bold.
            while (cut < doc.length &&
                shown < typedDigits
            ) {
                if (doc[cut] != '.' && doc[cut] != '-') shown++
                cut++
            }
            // take and drop use the same cut, so the bold part and the plain part join back into
            // the full formatted RUT.
            withStyle(bold) { append(doc.take(cut)) }
            append(doc.drop(cut))
            (if (entry.frequent) "Frecuente" else KnownVisitors.lastVisitLabel(entry.lastEnteredAtMs, nowMs)
                .let { if (it == "hoy" || it == "ayer") "vino $it" else "vino el $it" }).let {
                    // Frequent entries get the tag "Frecuente". Otherwise the lastVisitLabel text
                    // reads "vino hoy" or "vino ayer", and any other label reads "vino el " plus
                    // the label. Either tag follows a " · " separator.
                    append(" · $it")
                }
            // The unit is appended only when unitLabel is non-null.
            entry.unitLabel?.let { append(" · $it") }
        }
        // The category follows entry.frequent and the name is trimmed. The click lambda is
        // remembered on enabled, onPick and entry, so a new one is built only when one of them
        // changes.
        MesonRow(
            if (entry.frequent) Categoria.FRECUENTE else Categoria.VISITA,
            entry.name.trim(),
            null,
            Modifier.testTag("rut-coincidencia"),
            remember(enabled, onPick, entry) { destinationChipClick(enabled, onPick, entry) },
            { Text(document) },
            { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
        )
    }
}

/** The row's tap: the entry goes to [onPick] while the list is [enabled]. */
internal fun destinationChipClick(enabled: Boolean, onPick: (BookEntry) -> Unit, entry: BookEntry): () -> Unit =
    { if (enabled) onPick(entry) }

/** The visitors the guard can pick instead of typing: frequent visitors and expected visits. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SuggestionRow(
    suggestions: List<Suggestion>,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onPick: (Suggestion) -> Unit,
) {
    // An empty list emits nothing at all, not even an empty FlowRow.
    if (suggestions.isEmpty()) return
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        // Each chip label joins name and unitLabel with " · ", skipping whichever is null. Each
        // chip sends its own suggestion to onPick, and all chips share the enabled flag.
        suggestions.forEach { suggestion ->
            GateChip(
                label = listOfNotNull(suggestion.name, suggestion.unitLabel).joinToString(" · "),
                icon = if (suggestion is Suggestion.Frequent) R.drawable.ic_person else R.drawable.ic_schedule,
                onClick = { onPick(suggestion) },
                enabled = enabled,
                modifier = Modifier.testTag("sugerencia"),
            )
        }
    }
}

/** A chip of the gate: its icon in the primary colour, the label and, when given, a count. */
@Composable
fun GateChip(
    label: String,
    @DrawableRes icon: Int,
    onClick: () -> Unit,
    enabled: Boolean = true,
    count: Int? = null,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    // The minimum height is the GuardSize.touch target. When enabled is false, OutlinedButton
    // ignores onClick.
    OutlinedButton(onClick = onClick, enabled = enabled, modifier = modifier.heightIn(min = GuardSize.touch)) {
        Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(24.dp), tint = scheme.primary)
            Text(label, style = MaterialTheme.typography.titleMedium)
            // The count shows only when it is non-null, so a count of 0 still shows as "0".
            if (count != null) Text(count.toString(), color = scheme.primary, style = MaterialTheme.typography.titleMedium)
        }
    }
}
