/*
 * Builds the Avisos page of the guard app from a DutyUiState. An order the guard has not
 * acknowledged is shown on top as an outlined card with a read button, followed by the
 * administration notices. Once the order is acknowledged, it moves below the notices into a
 * read-only "Orden vigente" section with a sync status chip. Data only flows down from the state;
 * the only calls back out are onRead from the read button and onRefresh.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.notices.BuildingNotice
import com.ralbedor.guard.n1.notices.NoticesUiState
import com.ralbedor.guard.n1.postorder.PostOrder
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.SyncStage
import com.ralbedor.guard.n1.ui.orderAckStage
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.timeOfDay

import java.time.Instant

/**
 * Makes its own Column; the ColumnScope receiver only lets it be called from inside a caller's
 * column.
 */
@Composable
fun ColumnScope.AvisosPage(
    state: DutyUiState,
    onRead: () -> Unit,
    onRefresh: () -> Unit,
    nowInstant: Instant = Instant.now(),
) {
    // The order counts as unread only if its own acked flag is false and no ack record carries its
    // id. A local ack record alone therefore moves it out of the new-order card even while
    // order.acked is still false.
    val unread =
        state.postOrder?.takeIf { order ->
            !order.acked &&
                state.postOrderAckRecords.none { it.orderId == order.id }
        }
    // This is the opposite of state.busy, and it is handed unchanged through NewConsignaCard and
    // DispatchAlert to ConsignaReadButton.
    val disableDuty = !state.busy
    Column(
        verticalArrangement = Arrangement.spacedBy(GuardSpace.lg),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("avisos-pagina"),
    ) {
        // This branch and the one below it are mutually exclusive, so a post order is drawn
        // exactly once: as the new card above the notices or as the current order below them.
        if (unread != null) {
            NewConsignaCard(
                order = unread,
                disableDuty = disableDuty,
                onDispatchRead = onRead,
            )
        }
        MesonSection("Administración") {
            NoticesSection(
                notices = state.notices,
                onRefresh = onRefresh,
                nowInstant = nowInstant,
            )
        }
        if (unread == null) {
            MesonSection("Orden vigente") {
                // With no post order at all, the section header still renders with nothing inside
                // it.
                state.postOrder?.let { CurrentConsigna(it, state.orderAckStage()) }
            }
        }
    }
}

/** Read-only view of the live site order once the guard has acknowledged it. */
@Composable
internal fun ColumnScope.CurrentConsigna(
    order: PostOrder,
    stage: SyncStage?,
) {
    // The single order is wrapped in a list so it can reuse the same card as the notices; the item
    // comes back untyped, hence the cast.
    MesonCard(items = listOf(order), modifier = Modifier.testTag("consigna-pagina")) { o ->
        o as PostOrder
        NoticeRow(
            iconRes = R.drawable.ic_description,
            title = o.title,
            content = {
                if (stage != null) {
                    // A null stage from orderAckStage means no chip is drawn.
                    StatusChip(stage, Modifier)
                }
            },
        )
    }
    // The full order text sits after the card, outside its border.
    ConsignaText(order)
}

/** Card for a fresh order the guard hasn't acknowledged yet: an accent-outlined surface around the order. */
@Composable
internal fun NewConsignaCard(
    order: PostOrder,
    disableDuty: Boolean,
    onDispatchRead: () -> Unit,
) {
    // The status accent colours the outline so the unread card stands apart from the other cards.
    val accent = LocalGuardStatus.current
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        border = BorderStroke(GuardSize.stroke, accent.accent),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("consigna-nueva"),
    ) {
        DispatchAlert(
            order = order,
            disableDuty = disableDuty,
            onDispatchRead = onDispatchRead,
        )
    }
}

/** The new order inside its card: an "Orden nueva · time" tag, the title, the text and the "Leído" button. */
@Composable
private fun DispatchAlert(
    order: PostOrder,
    disableDuty: Boolean,
    onDispatchRead: () -> Unit,
) {
    // These are the same teal tile colours that NoticeRow uses for its icon tile.
    val teal = LocalGuardStatus.current.tiles.teal
    Column(
        modifier = Modifier.padding(GuardSpace.lg),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
    ) {
        // Without a publish time the tag is just "Orden nueva".
        Text(
            listOfNotNull("Orden nueva", timeOfDay(order.publishedAt, ChileTime.ZONE)).joinToString(" · "),
            modifier = Modifier.clip(MaterialTheme.shapes.small).background(teal.container)
                .padding(horizontal = GuardSpace.sm, vertical = GuardSpace.xs),
            color = teal.content,
            style = MaterialTheme.typography.labelMedium,
        )
        // The heading semantics let screen-reader users jump straight to the order title.
        Text(order.title, modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)
        ConsignaText(order)
        // The read button comes last, after the full text.
        ConsignaReadButton(disableDuty, onDispatchRead)
    }
}

/** A non-clickable row: an [IconTile] followed by a title, an optional
 *  subtitle and trailing [content]. Used for administration notices and
 *  the read-only consigna item. */
@Composable
internal fun NoticeRow(
    iconRes: Int,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    val tiles = LocalGuardStatus.current.tiles
    // heightIn(min = GuardSize.touch) keeps even a one-line row at least touch-target tall.
    Row(
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        verticalAlignment = Alignment.Top,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = GuardSize.touch)
            .padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md),
    ) {
        IconTile(
            iconRes = iconRes,
            container = tiles.teal.container,
            contentColor = tiles.teal.content,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(GuardSpace.xs),
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.semantics(mergeDescendants = false) {},
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Trailing content lands under the title and subtitle in the same column, which is
            // where CurrentConsigna's status chip appears.
            content()
        }
    }
}

/** The administration panel inside Avisos: notice rows, with an offline chip
 *  showing when the cached copy was fetched, or an error panel when offline
 *  with nothing cached. Refreshes once on entry. */
@Composable
internal fun NoticesSection(
    notices: NoticesUiState,
    onRefresh: () -> Unit,
    nowInstant: Instant,
) {
    // Keyed on Unit, so this runs once each time the section enters composition and not on
    // recompositions.
    LaunchedEffect(Unit) { onRefresh() }
    val items = notices.notices
    val fetchedAt = notices.fetchedAt
    val offline = notices.offline
    when {
        // The error panel shows only when offline with no fetch time and no items. The return
        // skips the empty-state card, so the guard sees the retry panel instead of "Sin avisos".
        offline && fetchedAt == null && items.isEmpty() -> {
            ErrorPanel(
                title = "Sin conexión",
                actionLabel = "Reintentar",
                actionIcon = R.drawable.ic_refresh,
                onAction = onRefresh,
                modifier = Modifier.fillMaxWidth(),
                icon = R.drawable.ic_cloud_off,
            )
            return
        }
        // Offline with cached items but a null fetchedAt falls through to else, so the list shows
        // without a chip.
        offline && fetchedAt != null -> {
            // If timeOfDay yields null, orEmpty leaves "Copia " and trim reduces it to "Copia".
            StatusChip(
                words = "Copia ${timeOfDay(fetchedAt, ChileTime.ZONE).orEmpty()}".trim(),
                icon = R.drawable.ic_cloud_off,
                tone = Tone.Warn,
            )
        }
        else -> Unit
    }
    // An online fetch that returned nothing also ends up here.
    if (items.isEmpty()) {
        // Empty state: a single placeholder row instead of a blank card.
        MesonCard(items = listOf("Sin avisos"), modifier = Modifier.testTag("avisos-vacio")) {
            NoticeRow(iconRes = R.drawable.ic_description, title = it as String)
        }
        return
    }
    // The lambda receives each notice untyped and casts it back to BuildingNotice.
    MesonCard(items = notices.notices) { notice ->
        notice as BuildingNotice
        // The body, then when it was published.
        NoticeRow(
            iconRes = R.drawable.ic_description,
            title = notice.title,
            subtitle = listOfNotNull(
                notice.body.takeIf { it.isNotBlank() },
                timeOfDay(notice.publishedAt, ChileTime.ZONE)?.let { "Publicado $it" },
            ).joinToString("\n").ifEmpty { null },
        )
    }
}
