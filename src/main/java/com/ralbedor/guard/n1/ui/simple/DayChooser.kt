package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.day.DayPick
import com.ralbedor.guard.n1.day.DayRead
import com.ralbedor.guard.n1.day.PastDay
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LoadingState

import java.time.LocalDate

/** One day button: outlined, filled when it is the active day. Without an icon it shows the calendar. */
@Composable
fun DayButton(
    label: String,
    icon: Int?,
    active: Boolean,
    tag: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Only the active button is marked selected for accessibility and tests.
    BigAction(
        label = label,
        icon = icon ?: R.drawable.ic_calendar_month,
        onClick = onClick,
        modifier = modifier
            .semantics { if (active) this.selected = true }
            .testTag(tag),
        style = if (active) BigActionStyle.Normal else BigActionStyle.Outline,
        true,
    )
}

/**
 * The day pick: "Hoy" / "Ayer" / "Otro día", and when "Otro día" is open the
 * earlier days as buttons, three to a row.
 * [showToday] drops "Hoy".
 */
@Composable
fun DayChooser(
    past: PastDay?,
    onPick: (LocalDate) -> Unit,
    showToday: Boolean = true,
    today: LocalDate = ChileTime.today(),
) {
    // rememberSaveable keeps the list open or closed across configuration changes.
    var others by rememberSaveable { mutableStateOf(false) }
    // A picked yesterday lights "Ayer", so only a day before that is kept here to label and light
    // "Otro día".
    val active = past?.takeUnless { it.yesterday }
    Column(
        modifier = Modifier.fillMaxWidth().testTag("dia"),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        ) {
            if (showToday) {
                // "Hoy" lights only with no past day picked and the list closed, so two buttons
                // are never lit at once.
                DayButton("Hoy", R.drawable.ic_schedule, past == null && !others, "dia-hoy",
                    Modifier.weight(1f)) { others = false; onPick(ChileTime.today()) }
            }
            DayButton("Ayer", R.drawable.ic_arrow_back, past?.yesterday == true && !others, "dia-ayer",
                Modifier.weight(1f)) { others = false; onPick(ChileTime.today().minusDays(1)) }
            // The button only opens or closes the list. It stays lit while the list is open, even
            // with no earlier day picked.
            DayButton(active?.let { DayPick.label(it.day) } ?: "Otro día",
                R.drawable.ic_calendar_month, active != null || others, "dia-otro",
                Modifier.weight(1f)) { others = !others }
        }
        if (others) {
            // From the day before yesterday backwards, as far as DayPick allows.
            val weeks = generateSequence(today.minusDays(2)) { it.minusDays(1) }
                .takeWhile { DayPick.allows(it, today) }
                .toList()
                .chunked(3)
            // Days come newest first, three per row; seven allowed days give rows of 3, 3 and 1.
            for (week in weeks) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                ) {
                    for (day in week) {
                        // Choosing a day closes the list, so the third button then shows that
                        // day's label instead of staying open.
                        DayButton(DayPick.label(day), null, active?.day == day, "dia-$day", Modifier.weight(1f)) {
                            others = false
                            onPick(day)
                        }
                    }
                    // Pad a short last row so the buttons keep their width.
                    for (i in 0 until 3 - week.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * A past day's body: a loading state while it is read, a panel with
 * "Reintentar" when the read failed, and the read value handed to [filled]
 * when it is shown.
 */
@Composable
fun <T> PastDayContent(
    past: PastDay,
    onRetry: () -> Unit,
    filled: @Composable (T) -> Unit,
) {
    // The cast is unchecked, so T must match the value the read holds; a mismatch surfaces only
    // where filled uses it.
    @Suppress("UNCHECKED_CAST")
    when (val read = past.read) {
        DayRead.Failed -> ErrorPanel(
            "No cargó",
            "Reintentar",
            R.drawable.ic_refresh,
            onRetry,
            Modifier.fillMaxWidth(),
            R.drawable.ic_cloud_off,
        )
        DayRead.Loading -> LoadingState("Cargando")
        is DayRead.Shown -> filled(read.value as T)
    }
}
