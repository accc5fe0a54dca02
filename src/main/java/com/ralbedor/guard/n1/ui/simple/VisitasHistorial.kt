/*
 * Renders the visit history screen and turns every user choice into a new HistoryAsk for the
 * caller. HistoryPage reads the current query from history, or a default HistoryAsk while it is
 * null. It changes that query with copy and hands it to onAsk, so the screen redraws only when the
 * caller supplies a new history. The page keeps only UI state of its own: which grid is open, the
 * first day of a range, and the typed search text. DayGrid, ShiftChips and HistoryRows draw the
 * parts, and HistoryRows also drives paging through onMore.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.day.DayPick
import com.ralbedor.guard.n1.porter.GateHistory
import com.ralbedor.guard.n1.porter.HistoryAsk
import com.ralbedor.guard.n1.porter.HistoryPick
import com.ralbedor.guard.n1.porter.HistoryRead
import com.ralbedor.guard.n1.porter.HistorySpan
import com.ralbedor.guard.n1.porter.MoreRead
import com.ralbedor.guard.n1.porter.PorterDayRow
import com.ralbedor.guard.n1.porter.ShiftBand
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LoadingState
import java.time.LocalDate
import kotlinx.coroutines.delay

/**
 * Historial de visitas, con filtro de día, turno y búsqueda.
 */
@Composable
fun HistoryPage(
    history: GateHistory<List<PorterDayRow>>?,
    onAsk: (HistoryAsk) -> Unit,
    onMore: () -> Unit,
    date: LocalDate = ChileTime.today(),
) = HistoryPage(
    history = history,
    onAsk = onAsk,
    onMore = onMore,
    emptyText = "Sin visitas",
    date = date,
    itemContent = { row -> DayRow(row as PorterDayRow) },
)

/**
 * El mismo historial, con texto para lista vacía y contenido de fila propios.
 */
@Composable
fun HistoryPage(
    history: GateHistory<out List<*>>?,
    onAsk: (HistoryAsk) -> Unit,
    onMore: () -> Unit,
    emptyText: String,
    date: LocalDate = ChileTime.today(),
    itemContent: @Composable (Any?) -> Unit,
) {
    // Every button below builds its request from this value, so while history is null they all
    // start from a default HistoryAsk.
    val ask = history?.ask ?: HistoryAsk()
    // Al entrar pide el historial con la consulta actual.
    LaunchedEffect(Unit) { onAsk(history?.ask ?: HistoryAsk()) }

    // These values survive configuration changes. rangeFrom holds the ISO text of a LocalDate and
    // is parsed back with LocalDate.parse wherever it is read.
    val picking = rememberSaveable { mutableStateOf(Picking.None) }
    val rangeFrom = rememberSaveable { mutableStateOf<String?>(null) }

    // La consulta más reciente, para el efecto de búsqueda.
    val askNow = rememberUpdatedState(ask)

    // Busca 400 ms después de escribir, solo si el texto cambió.
    val query = rememberSaveable { mutableStateOf(ask.query) }
    // The field is seeded from ask.query only once, so later changes to ask.query do not rewrite
    // the typed text.
    LaunchedEffect(query.value) {
        // Comparison ignores surrounding spaces. If "ana" was already asked, typing "ana " returns
        // here without a request, while the untrimmed text is still what gets sent otherwise.
        if (query.value.trim() == askNow.value.query.trim()) return@LaunchedEffect
        // Each keystroke changes the key and cancels an effect still waiting here, so only text
        // left unchanged for 400 ms reaches onAsk. askNow supplies the span and shift current
        // after the wait, not those captured when typing began.
        delay(400)
        onAsk(askNow.value.copy(query = query.value))
    }

    // At most one of these is non-null. Both are null for Yesterday and for any other span kind.
    val day = ask.span as? HistorySpan.Day
    val range = ask.span as? HistorySpan.Range

    Column(
        modifier = Modifier.fillMaxWidth().testTag("dia"),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Highlighted only while no grid is open, so opening a grid moves the highlight to
            // that grid's button.
            DayButton(
                label = "Ayer",
                icon = R.drawable.ic_arrow_back,
                active = ask.span == HistorySpan.Yesterday && picking.value == Picking.None,
                tag = "dia-ayer",
                modifier = Modifier.weight(1f),
                onClick = { picking.value = Picking.None; onAsk(ask.copy(span = HistorySpan.Yesterday)) },
            )
            // Shows the chosen day, labelled by HistoryPick relative to date, once a Day span is
            // active.
            DayButton(
                label = day?.let { HistoryPick.label(it, date) } ?: "Otro día",
                icon = R.drawable.ic_calendar_month,
                active = day != null || picking.value == Picking.Day,
                tag = "dia-otro",
                modifier = Modifier.weight(1f),
                onClick = { picking.value = Picking.Day },
            )
            // While waiting for the second tap of a range the label shows the chosen start.
            // Otherwise it shows the active range, or the plain word.
            DayButton(
                label = when {
                    picking.value == Picking.RangeTo && rangeFrom.value != null ->
                        "Desde ${DayPick.label(LocalDate.parse(rangeFrom.value!!))}"
                    range != null -> HistoryPick.label(range, date)
                    else -> "Rango"
                },
                icon = R.drawable.ic_calendar_month,
                active = range != null || picking.value == Picking.RangeFrom || picking.value == Picking.RangeTo,
                tag = "dia-rango",
                modifier = Modifier.weight(1f),
                onClick = { rangeFrom.value = null; picking.value = Picking.RangeFrom },
            )
        }
        // Grilla de días según lo que se está eligiendo.
        when (picking.value) {
            Picking.None -> Unit
            Picking.Day -> {
                // The single-day grid starts two days before date, so date and the day before are
                // not offered here. With date on the 10th, the first cell is the 8th.
                val shown = date.minusDays(2)
                DayGrid(
                    date = shown,
                    today = date,
                    selected = day?.day,
                    onPick = { onAsk(ask.copy(span = HistorySpan.Day(it))); picking.value = Picking.None },
                )
            }
            // Two taps make a range. The first stores the start and switches to RangeTo. The
            // second orders the pair, so tapping the 5th then the 2nd asks for Range(2nd, 5th),
            // and tapping one day twice asks for a one-day range.
            Picking.RangeFrom, Picking.RangeTo -> {
                // Read during composition, so after the first tap the recomposed grid gets a
                // lambda that sees the stored start.
                val fromDay = rangeFrom.value?.let(LocalDate::parse)
                DayGrid(
                    date = date,
                    today = date,
                    selected = fromDay,
                    onPick = { d ->
                        if (fromDay == null) {
                            rangeFrom.value = d.toString()
                            picking.value = Picking.RangeTo
                        } else {
                            val a = minOf(fromDay, d)
                            val b = maxOf(fromDay, d)
                            onAsk(ask.copy(span = HistorySpan.Range(a, b)))
                            rangeFrom.value = null
                            picking.value = Picking.None
                        }
                    },
                )
            }
        }
    }

    // Without history the chips fall back to HistoryPick.DEFAULT_BANDS.
    val bands = history?.bands ?: HistoryPick.DEFAULT_BANDS
    ShiftChips(
        bands = bands,
        ask = ask,
        onPick = { band -> onAsk(ask.copy(shift = band)) },
    )

    // Typing only updates query. The debounced effect above is what sends it.
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth().heightIn(min = MinTap).testTag("historial-buscar"),
        label = { Text("Buscar por nombre") },
        leadingIcon = { Icon(painterResource(R.drawable.ic_search), contentDescription = null) },
        singleLine = true,
    )

    // A null history is shown the same as a load in progress.
    when (val read = history?.read ?: HistoryRead.Loading) {
        HistoryRead.Loading -> LoadingState("Cargando")
        HistoryRead.Failed ->
            ErrorPanel(
                "No cargó",
                "Reintentar",
                R.drawable.ic_refresh,
                onAction = { onAsk(ask) },
                modifier = Modifier.fillMaxWidth(),
                R.drawable.ic_cloud_off,
            )
        is HistoryRead.Shown -> HistoryRows(read, ask.query.isNotBlank(), onMore, emptyText, itemContent)
    }
}

/**
 * Botones de días en filas de tres; el día de hoy se muestra como "Hoy".
 */
@Composable
fun DayGrid(
    date: LocalDate,
    today: LocalDate,
    selected: LocalDate?,
    onPick: (LocalDate) -> Unit,
) {
    // Walks back one day at a time from date down to today minus (DAYS - 1), both inclusive. With
    // date equal to today that is DAYS days; from today minus 2 it is DAYS - 2. If date is already
    // before that bound the list is empty and no rows are drawn.
    // 31 days back, as far as HistoryPick.resolve keeps a span.
    val days = generateSequence(date) { it.minusDays(1) }
        .takeWhile { it >= today.minusDays(31) }
        .toList()
    // Three cells per row. The range grid spans today back to today minus 31, which is 32 days:
    // ten full rows plus one row of two cells and a spacer. The single-day grid has 30 days, which
    // makes exactly ten rows.
    days.chunked(3).forEach { cells ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
            verticalAlignment = Alignment.Top,
        ) {
            cells.forEach { cell ->
                DayButton(
                    label = if (cell == today) "Hoy" else DayPick.label(cell),
                    icon = null,
                    active = cell == selected,
                    tag = "dia-$cell",
                    modifier = Modifier.weight(1f),
                    onClick = { onPick(cell) },
                )
            }
            // Rellena la última fila para que cada celda conserve su ancho.
            repeat(3 - cells.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/**
 * Las filas del historial, o un mensaje si no hay ninguna; al final, cargar más.
 */
@Composable
fun HistoryRows(
    shown: HistoryRead.Shown<*>,
    hasQuery: Boolean,
    onMore: () -> Unit,
    emptyText: String,
    itemContent: @Composable (Any?) -> Unit,
) {
    // Unchecked cast: shown.value must be a List, or this throws.
    val rows = shown.value as List<*>
    if (rows.isEmpty()) {
        Text(
            text = if (hasQuery) "Sin resultados" else emptyText,
            style = MaterialTheme.typography.titleMedium,
        )
        // Returning here also hides the paging control, even when nextCursor is set.
        return
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(GuardSpace.lg),
    ) {
        // Each element is passed as Any?. The default HistoryPage casts it to PorterDayRow, so the
        // caller must supply rows of the type its itemContent expects.
        for (row in rows) itemContent(row)
    }
    // A null nextCursor means no further page, so nothing is drawn after the rows.
    if (shown.nextCursor == null) return
    // Both the Idle and the Failed states call onMore, so the caller must update more to leave
    // them.
    when (shown.more) {
        MoreRead.Idle ->
            BigAction(
                label = "Ver más",
                icon = R.drawable.ic_arrow_down,
                onClick = onMore,
                style = BigActionStyle.Outline,
                modifier = Modifier.fillMaxWidth().testTag("historial-mas"),
            )
        MoreRead.Loading -> LoadingState("Cargando")
        MoreRead.Failed ->
            ErrorPanel(
                "No cargó",
                "Reintentar",
                R.drawable.ic_refresh,
                onAction = onMore,
                modifier = Modifier.fillMaxWidth(),
                R.drawable.ic_cloud_off,
            )
    }
}

/**
 * Chips de los turnos del historial.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShiftChips(bands: List<ShiftBand>, ask: HistoryAsk, onPick: (ShiftBand?) -> Unit) {
    // Tocar el turno elegido lo deselecciona.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        for (band in bands) {
            // A chip is active when its band equals ask.shift. Tapping the active chip sends null
            // and clears the shift filter. The test tag uses the band name.
            DayButton(
                label = band.name,
                icon = null,
                active = band == ask.shift,
                tag = "turno-${band.name}",
                modifier = Modifier,
                onClick = { onPick(if (band == ask.shift) null else band) },
            )
        }
    }
}
