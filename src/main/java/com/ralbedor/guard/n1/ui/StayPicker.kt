/*
 * Renders the stay-time section of an entry form from the caller-owned stayKey, which it resolves
 * into an optional concrete end instant and an optional stay. Tapping a chip or tile only reports
 * a key through onPick, so the selection changes only when the caller passes the new key back in.
 * The "other" chip opens a sheet with the remaining quick stays and an "Otra hora" tile; that tile
 * launches a platform TimePickerDialog whose StayTimeSetListener reports an "until:" key. Every
 * displayed time is computed from the injected now clock during composition and formatted with
 * ChileTime.
 */
package com.ralbedor.guard.n1.ui

import android.app.TimePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.porter.ExpectedStay
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.simple.MesonChip
import java.time.Instant

/** Quick stays of up to four hours, offered as chips. */
internal val MESON_STAYS = ExpectedStay.quick.filter { (it.stayMinutes ?: Int.MAX_VALUE) <= 240 }

/**
 * The stay picker: one chip per short quick stay plus an "other" chip that opens a sheet with the
 * remaining choices and a time picker. Once a stay is chosen, it shows when the entry closes itself.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StayPicker(
    stayKey: String,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
    // Injectable clock.
    now: () -> Instant = { Instant.now() },
) {
    // LocalContext can only be read in composable scope, so it is captured here for the
    // TimePickerDialog built later inside a click lambda.
    val context = LocalContext.current
    // Saved with rememberSaveable, so an open sheet stays open across activity recreation.
    var showTimePicker by rememberSaveable { mutableStateOf(false) }
    // When this is non-null, the key names a concrete end time, which overrides chip matching
    // below.
    val until = ExpectedStay.untilOf(stayKey)
    // A null result leaves the field unset: it shows the "Obligatorio" badge and hides the closing
    // notice.
    val stay = ExpectedStay.fromKey(stayKey, now())
    // A stay without a concrete "until" time can match one of the chips.
    val preset = if (until == null) stay else null
    // A concrete "until" time or a stay without its own chip is shown on the "other" chip.
    val custom = stay?.takeIf { until != null || it !in MESON_STAYS }
    Column(
        modifier.fillMaxWidth().testTag("tiempo-estadia"),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Tiempo de estadía", modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleSmall)
            if (stay == null) {
                val colors = colors(Tone.Warn)
                Text(
                    "Obligatorio",
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(colors.container)
                        .padding(horizontal = GuardSpace.sm, vertical = GuardSpace.xs),
                    color = colors.onContainer,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm), verticalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
            // Because preset is null whenever until is set, a concrete end time never highlights a
            // quick chip, even if its duration matches one.
            MESON_STAYS.forEach { s ->
                MesonChip(
                    label = EntryGaps.label(s),
                    onClick = { onPick(s.key) },
                    modifier = Modifier.testTag("tiempo-${s.key}"),
                    selected = preset == s,
                )
            }
            MesonChip(
                // A concrete "until" shows its time; a quick stay keeps its own label; any other
                // stay names the time it resolves to; without a stay the chip reads "Otro".
                label = until?.let { "Hasta ${ChileTime.hhmm(it)}" } ?: if (custom != null) {
                    val current = now()
                    // The two branches of this when are AllDay and Minutes.
                    when (custom) {
                        // AllDay shows the fixed end of day instead of adding minutes to now.
                        ExpectedStay.AllDay -> "Hasta 23:59"
                        is ExpectedStay.Minutes ->
                            if (custom in ExpectedStay.quick) {
                                EntryGaps.label(custom)
                            } else {
                                "Hasta ${ChileTime.hhmm(current.plusSeconds(custom.minutes * 60L))}"
                            }
                    }
                } else {
                    "Otro"
                },
                onClick = { showTimePicker = true },
                modifier = Modifier.testTag("tiempo-mas"),
                selected = custom != null,
            )
        }
        // Tells the guard when the entry closes by itself if no exit is marked.
        if (stay != null) {
            val colors = colors(Tone.Ok)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .background(colors.container)
                    .padding(GuardSpace.md)
                    .semantics(mergeDescendants = true) {}
                    .testTag("tiempo-cierre"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
            ) {
                Icon(painterResource(R.drawable.ic_schedule), contentDescription = null, modifier = Modifier.size(GuardSize.icon), tint = colors.onContainer)
                // This is recomputed on every composition, so a Minutes stay's closing time moves
                // with the clock. For example, 120 minutes read at 14:05 shows 16:05.
                val current = now()
                val closeAt = when (stay) {
                    ExpectedStay.AllDay -> "23:59"
                    is ExpectedStay.Minutes -> ChileTime.hhmm(current.plusSeconds(stay.minutes * 60L))
                }
                Text(
                    "Se cierra sola a las $closeAt si no marcas «Salió».",
                    color = colors.onContainer,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
    if (showTimePicker) {
        // Dismissing the sheet only clears the flag and reports no pick.
        GuardSheet({ showTimePicker = false }, false) {
            Text("Tiempo de estadía", modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
            val tileModifier = Modifier.fillMaxWidth().heightIn(min = GuardSize.touch)
            // The quick stays that have no chip of their own.
            (ExpectedStay.quick - MESON_STAYS.toSet()).forEach { s ->
                ChoiceTile(EntryGaps.label(s), preset == s, "tiempo-${s.key}", tileModifier) {
                    onPick(s.key)
                    // The sheet closes only after onPick has reported the choice.
                    showTimePicker = false
                }
            }
            ChoiceTile("Otra hora", false, "tiempo-otra", tileModifier) {
                // The sheet is closed before the platform dialog appears, so the two are never
                // shown together.
                showTimePicker = false
                // The dialog starts at the current Chile wall-clock time, and the true argument
                // selects the 24-hour format.
                val current = now().atZone(ChileTime.ZONE)
                TimePickerDialog(
                    context,
                    StayTimeSetListener(now, onPick),
                    current.hour,
                    current.minute,
                    true,
                ).show()
            }
        }
    }
}
