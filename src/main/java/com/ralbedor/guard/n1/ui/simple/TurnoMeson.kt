/*
 * Builds the "Mi Turno" panel from a DutyUiState and a current time passed in by the caller. It
 * shows a card for the assigned shift, a location line, up to three upcoming shifts and,
 * optionally, the handover form. MiTurnoMeson first turns shifts into plain display values
 * (TurnoHoy, ProximoTurno), with every instant converted to ChileTime.ZONE. TurnoHoyCard and
 * ProximoRow then only draw those values. Since now is a parameter, the progress bar and remaining
 * time change only when the caller recomposes with a newer time.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.duty.AssignedShift
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.duty.MyShiftsRules
import com.ralbedor.guard.n1.duty.isCancelled
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.HandoverNote
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.HandoverForm
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.colors
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

// ── Mi Turno: el mesón (hoy + ubicación + próximos + relevo) ────────────

val WEEKDAYS =
    listOf("lunes", "martes", "miércoles", "jueves", "viernes", "sábado", "domingo")

/** Línea tenue de UBICACIÓN ACTIVA. */
@Composable
fun LocationLine() {
    // Uses the Ok tone palette. The merged semantics make the icon and text read as one item, and
    // the icon has a null description because the text already states the meaning.
    val tone = colors(Tone.Ok)
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .clip(MaterialTheme.shapes.large)
                .background(tone.container)
                .padding(GuardSpace.lg)
                .semantics(mergeDescendants = true) {}
                .testTag("turno-ubicacion"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_location_on),
            contentDescription = null,
            modifier = Modifier.size(GuardSize.icon),
            tint = tone.content,
        )
        Text(
            text = "Ubicación activa",
            color = tone.onContainer,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Mi Turno: turno de hoy, ubicación activa mientras el turno corre, próximos
 * turnos y, si [isHandover], la nota [note] para el relevo.
 */
@Composable
fun MiTurnoMeson(
    state: DutyUiState,
    now: OffsetDateTime,
    note: HandoverNote,
    onNote: (HandoverNote) -> Unit,
    isHandover: Boolean,
) {
    // With no assigned shift, the today card is skipped and upcoming rows never show a site.
    val shift = state.assignedShift

    // «Turno de HOY». Estados:
    // por empezar · EN CURSO (progreso + "Quedan …") · terminado.
    shift?.let {
        val zone = ChileTime.ZONE
        val start = it.startsAt.atZoneSameInstant(zone)
        // The calendar day is taken in the Chile zone, not in the offset now carries, so "today"
        // follows local dates.
        val day = now.atZoneSameInstant(zone).toLocalDate()
        val shiftDay = start.toLocalDate()
        // Example: a shift that started at 23:00 yesterday, viewed at 01:00, gets "Desde ayer, "
        // plus the start's weekday. Older or future days get the capitalised weekday and day of
        // month, such as "Jueves 12".
        val dayLabel =
            when (shiftDay) {
                day -> "Hoy, ${weekday(day)}"
                day.minusDays(1) -> "Desde ayer, ${weekday(shiftDay)}"
                // Cualquier otro día: el día explícito.
                else -> "${weekday(shiftDay).replaceFirstChar { ch -> ch.uppercase() }} ${start.dayOfMonth}"
            }
        // Clamped to at least one second so the progress division never divides by zero when
        // endsAt is not after startsAt.
        val durationSeconds =
            java.time.Duration.between(it.startsAt, it.endsAt).seconds.coerceAtLeast(1)
        // Negative while the shift has not yet started, which selects the first branch below.
        val elapsed = java.time.Duration.between(it.startsAt, now).seconds
        // Three cases: before start shows the start time with zero progress. Before endsAt it is
        // running. Otherwise it is over, with full progress and over set to true. When now equals
        // endsAt, the shift counts as ended.
        val hoy =
            when {
                elapsed < 0 ->
                    TurnoHoy(dayLabel, hours(it, zone), "Empieza ${ChileTime.HH_MM.format(start)}", 0f, false)
                now.isBefore(it.endsAt) -> {
                    val remaining = java.time.Duration.between(now, it.endsAt).seconds
                    // Minutos restantes, redondeados hacia arriba.
                    val totalMin = (remaining + 59) / 60
                    // Worked cases: 61 s left gives 2 min, 3599 s gives 60 min and shows "1 h",
                    // and 5400 s gives 90 min and shows "1 h 30 min".
                    val quedan =
                        if (totalMin / 60 == 0L) "$totalMin min"
                        else if (totalMin % 60 == 0L) "${totalMin / 60} h"
                        else "${totalMin / 60} h ${totalMin % 60} min"
                    // Progress is elapsed over duration, for example 7200 s into a 28800 s shift
                    // gives 0.25. coerceIn keeps it within the bar's range.
                    TurnoHoy(
                        dayLabel,
                        hours(it, zone),
                        "Quedan $quedan",
                        (elapsed.toFloat() / durationSeconds).coerceIn(0f, 1f),
                        false,
                    )
                }
                else ->
                    TurnoHoy(
                        dayLabel,
                        hours(it, zone),
                        "Terminó ${ChileTime.HH_MM.format(it.endsAt.atZoneSameInstant(zone))}",
                        1f,
                        true,
                    )
            }
        TurnoHoyCard(hoy)
    }

    // Ubicación activa: SOLO mientras el turno corre con GPS encendido.
    val runningSession = state.session
    // The location line appears only for an Active session with GPS on. The local val lets the
    // smart cast reach gpsOn.
    if (runningSession is DutySession.Active && runningSession.gpsOn) LocationLine()

    // Próximos: hasta tres turnos siguientes, sin el asignado.
    val zone = ChileTime.ZONE
    // Keeps the order MyShiftsRules.upcoming returns, drops the assigned shift and anything not
    // starting strictly after now, then caps the list at three.
    val proximos =
        MyShiftsRules.upcoming(state.myShifts, now)
            .filter { s -> s.id != shift?.id && s.startsAt.isAfter(now) }
            .take(3)
            .map { s ->
                val st = s.startsAt.atZoneSameInstant(zone)
                // El sitio solo si difiere del turno asignado.
                val site = if (shift != null && s.siteId != shift.siteId) s.siteName else null
                // "Día" covers start hours 6 through 18 in the Chile zone, so 06:00 is day and
                // 19:00 is night. A cancelled shift with a blank or whitespace reason shows just
                // "Cancelado". A non-cancelled shift leaves cancelled null.
                ProximoTurno(
                    id = s.id,
                    day = "${weekday(st.toLocalDate()).replaceFirstChar { c -> c.uppercase() }} ${st.dayOfMonth}",
                    line =
                        listOfNotNull(hours(s, zone), if (st.hour < 19 && st.hour >= 6) "Día" else "Noche", site)
                            .joinToString(" · "),
                    cancelled =
                        if (s.isCancelled) s.cancelReason?.trim()?.takeIf(String::isNotEmpty)?.let { "Cancelado: $it" } ?: "Cancelado" else null,
                )
            }
    // The whole section, header included, is left out when nothing qualifies.
    if (proximos.isNotEmpty()) {
        MesonSection("Próximos", Modifier.testTag("turno-proximos")) {
            proximos.forEach { ProximoRow(it) }
        }
    }

    // «Para el relevo»: una entrega breve al siguiente turno.
    if (isHandover) {
        // The caller owns the note, and edits come back through onNote, so the form keeps no state
        // of its own here.
        MesonSection("Para el relevo") { HandoverForm(note, onNote, true) }
    }
}

val BAR = GuardSize.iconButton + GuardSpace.sm

@Composable
fun ProximoRow(p: ProximoTurno) {
    // Tile and warning colours come from the composition local, not from MaterialTheme.
    val status = LocalGuardStatus.current
    Row(
        modifier =
            Modifier.fillMaxWidth().heightIn(min = GuardSize.touch + GuardSpace.sm)
                .padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md)
                .semantics(mergeDescendants = true) {}
                .testTag("proximo-${p.id}"),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(
            iconRes = R.drawable.ic_schedule,
            container = status.tiles.teal.container,
            contentColor = status.tiles.teal.content,
        )
        // weight(1f) gives the text column all width left after the icon tile.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(GuardSpace.xs)) {
            Text(p.day, style = MaterialTheme.typography.titleSmall)
            Text(
                p.line,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The cancellation line is drawn in the warning colour only when a reason string was
            // built above.
            p.cancelled?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = status.warn)
            }
        }
    }
}

@Composable
fun TurnoHoyCard(hoy: TurnoHoy) {
    val scheme = MaterialTheme.colorScheme
    // An ended shift switches both the chip and the progress bar to the Warn palette. Otherwise
    // both use Ok.
    val tone = colors(if (hoy.over) Tone.Warn else Tone.Ok)
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("turno-hoy"),
        shape = MaterialTheme.shapes.large,
        color = scheme.surfaceContainerLow,
        border = BorderStroke(GuardSize.hairline, scheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(GuardSpace.lg),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    hoy.dayLabel,
                    style = MaterialTheme.typography.titleMedium,
                    color = scheme.onSurface,
                    modifier = Modifier.weight(1f),
                )
                // A 50 percent corner radius makes the chip a pill, over a half-transparent
                // container.
                Surface(
                    shape = RoundedCornerShape(50),
                    color = tone.container.copy(alpha = 0.5f),
                    contentColor = tone.onContainer,
                ) {
                    Text(
                        hoy.chip,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(horizontal = GuardSpace.md, vertical = 5.dp),
                    )
                }
            }
            Text(hoy.hours, style = MaterialTheme.typography.bodyMedium, color = scheme.onSurfaceVariant)
            Spacer(Modifier.size(GuardSpace.xs))
            // The lambda reads the precomputed fraction, which is 0 before start and 1 after the
            // end.
            LinearProgressIndicator(
                progress = { hoy.progress },
                modifier = Modifier.fillMaxWidth().height(GuardSpace.sm),
                color = tone.content.copy(alpha = 0.7f),
                trackColor = scheme.outlineVariant,
                strokeCap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Formats both ends with ChileTime.HH_MM in the given zone and joins them with " a ". An overnight
 * shift shows an end time earlier than its start, with no date.
 */
fun hours(s: AssignedShift, zone: ZoneId): String {
    val a = s.startsAt.atZoneSameInstant(zone)
    val b = s.endsAt.atZoneSameInstant(zone)
    val tmpl = ChileTime.HH_MM
    return "${tmpl.format(a)} a ${tmpl.format(b)}"
}

/**
 * DayOfWeek values run 1 for Monday to 7 for Sunday, so subtracting one indexes WEEKDAYS, which
 * must stay Monday-first with seven entries.
 */
fun weekday(date: LocalDate): String = WEEKDAYS[date.dayOfWeek.value - 1]
