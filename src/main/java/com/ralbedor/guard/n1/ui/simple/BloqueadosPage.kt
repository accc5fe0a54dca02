/*
 * Renders the gate's blocked list from a PorteriaUiState: a retry panel when no list is available,
 * then status chips, then a notice or the entry cards. BlockedPage checks its cases in order and
 * returns early at each one, so the search field and cards are only reached when the list has
 * entries. Once there are four or more entries, a search query is turned into a key by searchKey
 * and compared against each entry's name, value and reason. BlockedChips and BlockedListLink are
 * internal so other gate screens can show the same count and read time.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.TextButton
import com.ralbedor.guard.n1.porter.BlockedEntry
import com.ralbedor.guard.n1.porter.BlockedKind
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.shortClock
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.ui.GuardCard
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.GuardTileShape
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.colors
import java.text.Normalizer

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BlockedPage(
    porter: PorteriaUiState,
    onRefresh: () -> Unit,
) {
    // A null count, not an empty list, marks a missing list, and the retry panel then replaces the
    // whole page.
    if (porter.blockedListCount == null) {
        ErrorPanel(
            title = "Sin lista",
            actionLabel = "Reintentar",
            actionIcon = R.drawable.ic_refresh,
            onAction = onRefresh,
            icon = R.drawable.ic_cloud_off,
            modifier = Modifier.fillMaxWidth(),
        )
        return
    }
    // The chips are drawn before the emptiness check, so an empty list still shows the read-time
    // chip but no count chip.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        BlockedChips(porter)
    }
    if (porter.blocked.isEmpty()) {
        Notice(
            words = "Nadie bloqueado",
            icon = R.drawable.ic_check_circle_filled,
            tone = Tone.Ok,
            tag = "bloqueados-vacio",
        )
        return
    }
    // The query is declared after the early returns, so it is only remembered while the list has
    // entries and is dropped when the list empties.
    var search by rememberSaveable { mutableStateOf("") }
    // For example, three entries are listed with no field, and a fourth entry brings the field in.
    val showSearch = porter.blocked.size >= 4
    if (showSearch) {
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = GuardSize.touch),
            label = { Text("Buscar") },
            leadingIcon = {
                Icon(painterResource(R.drawable.ic_search), contentDescription = null)
            },
            singleLine = true,
        )
    }
    // When the field is hidden, any leftover query is ignored and the whole list is shown.
    val shown =
        if (!showSearch) {
            porter.blocked
        } else {
            // A query that is blank or only punctuation, such as "-.", gives an empty key and
            // keeps every entry.
            porter.blocked.filter { entry ->
                val key = search.searchKey()
                if (key.isEmpty()) {
                    true
                } else {
                    // Null fields are skipped, and each remaining field is keyed the same way, so
                    // "Pérez" (key "perez") matches a name stored as "PEREZ", and "12.345" matches
                    // a raw value holding "12345".
                    listOfNotNull(entry.name, entry.value, entry.reason)
                        .any { it.searchKey().contains(key) }
                }
            }
        }
    // Only reachable with the field shown, because without it shown is the non-empty list.
    if (shown.isEmpty()) {
        Notice(
            words = "Sin resultados",
            icon = R.drawable.ic_search,
            tone = Tone.Neutral,
            tag = "bloqueados-sin-resultados",
        )
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
        shown.forEach { BlockedCard(it) }
    }
}

/**
 * A one-line card with a tinted tile and a title, tagged so tests can find each empty state.
 */
@Composable
private fun Notice(
    words: String,
    icon: Int,
    tone: Tone,
    tag: String,
) {
    GuardCard(modifier = Modifier.testTag(tag)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        ) {
            BlockedTile(icon, tone)
            Text(words, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * The tone picks both the tile background and the icon tint, and the icon is decorative, with no
 * content description.
 */
@Composable
private fun BlockedTile(
    icon: Int,
    tone: Tone,
) {
    val palette = colors(tone)
    Box(
        modifier =
            Modifier
                .size(GuardSize.iconButton)
                .clip(GuardTileShape)
                .background(palette.container),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(GuardSize.icon),
            tint = palette.onContainer,
        )
    }
}

@Composable
private fun BlockedCard(entry: BlockedEntry) {
    // A blank name is treated like a missing one, so the card never draws an empty line.
    val name = entry.name?.takeIf { it.isNotBlank() }
    GuardCard(modifier = Modifier.testTag("bloqueado-${entry.id}")) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        ) {
            BlockedTile(R.drawable.ic_block, Tone.Danger)
            // The weight gives the text column the leftover width, keeping the badge at the row's
            // end.
            Column(modifier = Modifier.weight(1f)) {
                Text(shownValue(entry), style = MaterialTheme.typography.titleMedium)
                name?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium)
                }
                entry.reason?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
            Text(
                text = "BLOQUEADO",
                style = MaterialTheme.typography.labelSmall,
                modifier =
                    Modifier
                        .clip(GuardTileShape)
                        .background(
                            colors(Tone.Danger).container,
                        ).padding(horizontal = GuardSpace.sm, vertical = GuardSpace.xs),
            )
        }
    }
}

/**
 * The when has no else branch, so a new BlockedKind value needs a branch here, and only Rut values
 * are reformatted for display.
 */
private fun shownValue(entry: BlockedEntry): String =
    when (entry.kind) {
        BlockedKind.Rut -> Rut.format(entry.value)
        BlockedKind.Document -> entry.value
        BlockedKind.Plate -> entry.value
    }

// Clave normalizada para la búsqueda insensible a mayúsculas y acentos.
private fun String.searchKey(): String =
    lowercase()
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .filter { it.isLetterOrDigit() }

/** The list's size and when it was read, as chips over the list. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.BlockedChips(porter: PorteriaUiState) {
    // The count chip is skipped for an empty list, which the page already reports with its own
    // notice.
    if (porter.blocked.isNotEmpty()) {
        val count = porter.blocked.size
        // For example, 1 gives "1 bloqueado" and 2 gives "2 bloqueados".
        StatusChip(
            "$count " + if (count == 1) "bloqueado" else "bloqueados",
            R.drawable.ic_lock,
            Tone.Danger,
            Modifier.testTag("bloqueados-cuenta"),
        )
    }
    // If shortClock gives null, the trim leaves just "Lista" with no trailing space.
    porter.blockedListAt?.let {
        StatusChip(("Lista " + (shortClock(it, ChileTime.ZONE) ?: "")).trim(), R.drawable.ic_schedule, Tone.Neutral)
    }
}

/** The way from the gate's start page to the blocked list, with its size. */
@Composable
internal fun BlockedListLink(porter: PorteriaUiState, onOpen: () -> Unit) {
    // The suffix uses blockedListCount, not blocked.size, so 7 gives " Bloqueados · 7", and a null
    // count shows the label alone.
    TextButton(onClick = onOpen, modifier = Modifier.testTag("porteria-bloqueados")) {
        Icon(painterResource(R.drawable.ic_block), contentDescription = null)
        Text(" Bloqueados" + (porter.blockedListCount?.let { " · $it" } ?: ""))
    }
}
