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
import com.ralbedor.guard.n1.porter.BookEntry
import com.ralbedor.guard.n1.porter.KnownVisitors
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.ui.GuardSpace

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
    // Only digits and uppercase 'K' count, so "12.345" gives 5; lowercase 'k', dots and dashes add
    // nothing.
    val typedDigits = typed.count { it.isDigit() || it == 'K' }
    val bold = SpanStyle(color = MaterialTheme.colorScheme.primaryContainer)
    MesonCard(
        matches,
        Modifier.padding(vertical = GuardSpace.sm),
    ) { entry ->
        val document = buildAnnotatedString {
            val doc = Rut.format(entry.docNumber)
            // Marca el prefijo del RUT formateado que cubre los dígitos ya tipeados (sin contar '.' ni '-').
            var shown = 0
            var cut = 0
            // With 5 typed digits and doc "12.345.678-9", cut stops at 6, so "12.345" is
            // highlighted. If more digits are typed than the RUT holds, all of it is highlighted.
            while (cut < doc.length &&
                shown < typedDigits
            ) {
                if (doc[cut] != '.' && doc[cut] != '-') shown++
                cut++
            }
            withStyle(bold) { append(doc.take(cut)) }
            append(doc.drop(cut))
            (if (entry.frequent) "Frecuente" else KnownVisitors.lastVisitLabel(entry.lastEnteredAtMs, nowMs)
                .let { if (it == "hoy" || it == "ayer") "vino $it" else "vino el $it" }).let {
                    append(" · $it")
                }
            // The unit segment is added only when a label exists.
            entry.unitLabel?.let { append(" · $it") }
        }
        // The click handler is remembered per enabled, onPick and entry, and is rebuilt when any
        // of them changes.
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
