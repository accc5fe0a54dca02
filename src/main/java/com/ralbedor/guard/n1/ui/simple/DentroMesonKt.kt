/*
 * Draws the rows of the Dentro inbox, the chips that pick its view, and a bar showing the time
 * left on each stay. DentroRow works out from the row's due instant and a shared "now" whether the
 * stay is overdue. That decides the row tint and where "Salió" goes: in the trailing slot, under
 * the row, or next to "+30 min". StayLeft turns the same due instant and "now" into a label and a
 * fill fraction. rememberNow supplies that "now" from the phone clock, or from the server anchor
 * once one exists, and renews it every 30 seconds.
 */
package com.ralbedor.guard.n1.ui.simple

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.porter.GateVisits
import com.ralbedor.guard.n1.porter.PorterInsideRow
import com.ralbedor.guard.n1.porter.StayClock
import com.ralbedor.guard.n1.porter.VisitDeadline
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.time.ServerClock
import com.ralbedor.guard.n1.ui.AuthorizerText
import com.ralbedor.guard.n1.ui.Banner
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.QuietButton
import com.ralbedor.guard.n1.ui.SecondaryButton
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.colors
import com.ralbedor.guard.n1.ui.timeOfDay
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.delay

/** Un renglón de la bandeja Dentro. Vencido el plazo, la fila lleva tinte
 *  de aviso y, si la salida aún no empezó, aparece "+30 min" junto a
 *  "Salió". En pantallas anchas "Salió" va al costado del renglón; en las
 *  angostas, debajo.
 */
@Composable
internal fun DentroRow(
    row: PorterInsideRow,
    busy: Boolean,
    now: Instant,
    onLeft: () -> Unit,
    onWrite: () -> Unit,
    moreTime: (() -> Unit)?,
) {
    // A row without dueAt is never overdue, so it gets no warning tint and no "+30 min" button.
    val overdue = row.dueAt?.let { VisitDeadline.clock(it, now) == StayClock.Overdue } == true
    // Both conditions must hold. A 400 dp screen at font scale 1.5 still counts as narrow, so
    // "Salió" moves below the row.
    val wide = LocalConfiguration.current.screenWidthDp >= 360 && LocalConfiguration.current.fontScale <= 1.3f
    // The button takes its modifier as a parameter so the same "Salió" can be sized for each of
    // its three placements.
    val salio: @Composable (Modifier) -> Unit = { mod ->
        SecondaryButton(
            label = "Salió",
            enabled = !busy,
            onClick = onLeft,
            modifier = mod.testTag("dentro-salio-${row.key}"),
            icon = R.drawable.ic_logout,
        )
    }
    // Sin salida en curso todavía.
    val leaves = row.checkoutStage == null
    // The extend action is offered only while no checkout has started and the stay is overdue. A
    // null moreTime leaves it out even then.
    val extender = moreTime.takeIf { leaves && overdue }
    // When no checkout has started, "Salió" appears in exactly one place: trailing on a wide
    // screen with no extender, otherwise inside action. The title falls back from name to plate to
    // "Sin nombre". The subtitle drops null parts, and the plate appears only when it differs from
    // the name.
    MesonRow(
        categoria = row.categoria(),
        title = row.name.ifBlank { row.plate ?: "Sin nombre" },
        subtitle = listOfNotNull(
            row.kindLine,
            unitWords(row.unitLabel),
            row.plate?.takeIf { it != row.name }?.let { "Patente $it" },
            row.parkingSpace?.let { "V-${it.toInt()}" },
            timeOfDay(row.capturedAt, ChileTime.ZONE)?.let { "entró $it" },
        ).joinToString(" · "),
        // Tinte de aviso sobre la fila entera cuando venció el plazo.
        modifier = (if (overdue) Modifier.background(colors(Tone.Warn).container) else Modifier)
            .testTag("dentro-${row.key}"),
        leading = {
            row.dueAt?.let { StayLeft(row.capturedAt, it, now, Modifier) }
        },
        trailing = if (leaves && wide && extender == null) {
            { salio(Modifier.width(IntrinsicSize.Max)) }
        } else null,
        action = if ((leaves && (!wide || extender != null)) || row.authorizer != null || row.attention != null ||
            row.checkoutNote != null || row.extendNote != null || row.unitId != null
        ) {
            {
                // The condition that builds this action block lists the same fields checked here.
                // Any new item added inside must also be added to that condition, or it will never
                // show.
                if (row.authorizer != null) {
                    AuthorizerText(
                        row.authorizer,
                        false,
                        modifier = Modifier.testTag("autorizo-${row.key}"),
                    )
                }
                // attention holds the text of a rejected entry and is shown as a danger banner.
                row.attention?.let {
                    Banner(title = "Entrada rechazada", message = it, tone = Tone.Danger)
                }
                // These notes are plain text, with no check on whether they are blank.
                row.checkoutNote?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                row.extendNote?.let { Text(it, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.testTag("dentro-mas-nota-${row.key}")) }
                // "+30 min" y "Salió" van parejos, del mismo ancho.
                if (extender != null) {
                    // Both buttons have weight 1f, so they split the row width evenly.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // busy is checked inside the click handler rather than passed as an
                        // enabled flag, so taps are ignored while busy.
                        QuietButton(
                            label = "+30 min",
                            onClick = { if (!busy) extender() },
                            modifier = Modifier.weight(1f).testTag("dentro-mas-${row.key}"),
                        )
                        salio(Modifier.weight(1f))
                    }
                } else if (leaves && !wide) salio(Modifier.fillMaxWidth())
                // "Escribir" appears only when the row has a unit to write to. It sits below any
                // "Salió" placement in this block.
                if (row.unitId != null) {
                    MesonChip(
                        label = "Escribir",
                        icon = R.drawable.ic_chat,
                        onClick = onWrite,
                        modifier = Modifier.testTag("dentro-escribir-${row.key}"),
                    )
                }
            }
        } else null,
    )
}

/** Las vistas de la bandeja Dentro. */
internal enum class InsideView { ALL }

/** Selector de vistas de la bandeja Dentro; la elegida queda marcada. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun InsideViews(
    chosen: InsideView,
    visits: GateVisits,
    now: Instant,
    onPick: (InsideView) -> Unit,
) {
    // FlowRow wraps the chips onto new lines when they don't fit the width.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        // There is one chip per enum entry, labelled with the entry's name. Adding an entry to
        // InsideView adds a chip.
        InsideView.entries.forEach { view ->
            FilterChip(
                selected = view == chosen,
                onClick = { onPick(view) },
                label = { Text(view.name) },
            )
        }
    }
}

/** Lo que le queda al plazo: la barra se vacía hacia el vencimiento y el
 *  texto dice cuánto falta o cuánto hace que venció. Vencida, la barra
 *  queda llena en tono de aviso. Sin texto que mostrar no se dibuja nada. */
@Composable
internal fun StayLeft(
    enteredAtIso: String,
    dueAt: Instant,
    now: Instant,
    modifier: Modifier,
) {
    // The deadline is classified once here for the tone and again below for the label, using the
    // same arguments.
    val overdue = VisitDeadline.clock(dueAt, now) == StayClock.Overdue
    val tone = colors(if (overdue) Tone.Warn else Tone.Ok)
    val label = when (VisitDeadline.clock(dueAt, now)) {
        // Time left is rounded up to whole minutes. 61 s gives (61+59)/60 = 2 minutes, and exactly
        // 60 s gives 1.
        StayClock.OnTime, StayClock.Soon -> "Quedan ${VisitDeadline.span((Duration.between(now, dueAt).seconds + 59) / 60)}"
        StayClock.Overdue -> {
            // Lateness is truncated to whole minutes. 59 s late reads "Venció", and 90 s reads as
            // 1 minute.
            val late = Duration.between(dueAt, now).toMinutes()
            if (late < 1) "Venció" else "Venció hace ${VisitDeadline.span(late)}"
        }
    }
    // Fraction is time left divided by the whole stay. If the visit entered at 10:00, is due at
    // 12:00, and it is now 11:30, the result is 30/120 = 0.25. An entry time that won't parse, or
    // one at or after dueAt, gives an empty bar.
    val fraction = when {
        overdue -> 1f
        else -> {
            val enteredAt = runCatching { OffsetDateTime.parse(enteredAtIso).toInstant() }.getOrNull()
            val window = enteredAt?.let { Duration.between(it, dueAt).toMillis() } ?: 0L
            if (window <= 0L) 0f
            else (Duration.between(now, dueAt).toMillis().toFloat() / window).coerceIn(0f, 1f)
        }
    }
    // Merging descendants lets accessibility services read the bar and its label as one element.
    Row(
        modifier = modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The outer box is the full-width track. The inner box fills the share given by fraction,
        // in the tone's content color.
        Box(
            modifier = Modifier
                .width(BAR)
                .height(GuardSpace.xs)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.outlineVariant),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(fraction)
                    .clip(CircleShape)
                    .background(tone.content),
            )
        }
        Text(label, color = tone.content, style = MaterialTheme.typography.labelLarge)
    }
}

/** Hora actual del teléfono, llevada a la del servidor cuando ya hay ancla. */
private fun currentServerInstant(): Instant {
    val raw = System.currentTimeMillis()
    // SystemClock.elapsedRealtime is used when it works. If it throws a RuntimeException, the code
    // falls back to System.nanoTime in milliseconds.
    val elapsedNow = try {
        SystemClock.elapsedRealtime()
    } catch (e: RuntimeException) {
        System.nanoTime() / 1_000_000L
    }
    // With an anchor, the expression reduces to the anchor's server epoch for the current elapsed
    // time. Without one, the phone's wall clock is used as is.
    val millis = ServerClock.anchor?.serverEpochAt(elapsedNow)?.let { Math.min(raw - (raw - it), it) } ?: raw
    return Instant.ofEpochMilli(millis)
}

/** "Ahora" de la bandeja Dentro; se refresca cada 30 s. */
@Composable
internal fun rememberNow(): Instant = produceState(initialValue = currentServerInstant()) {
        // produceState cancels this loop when the composable leaves composition. The first refresh
        // comes 30 s after the initial value.
        while (true) {
            delay(30_000)
            value = currentServerInstant()
        }
    }.value
