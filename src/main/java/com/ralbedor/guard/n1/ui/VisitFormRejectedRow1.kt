/*
 * Renders one of several small Compose UI fragments chosen by an integer class id, with the data
 * each fragment needs captured as an untyped row object. The class acts as a three-argument
 * function so it can be called with a receiver, a composer and change flags. `invoke` forwards
 * those arguments to a composable lambda, which dispatches on the id. Each branch casts `row`, and
 * sometimes the receiver, to the one type it expects.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.logbook.LogbookRow
import com.ralbedor.guard.n1.logbook.logbookLabel
import com.ralbedor.guard.n1.notices.BuildingNotice
import com.ralbedor.guard.n1.patrol.PatrolStop
import com.ralbedor.guard.n1.porter.PorterInsideRow
import com.ralbedor.guard.n1.porter.PorterRejectedRow
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.porter.Suggestion
import com.ralbedor.guard.n1.residentsos.ResidentSosAlert
import com.ralbedor.guard.n1.residentsos.ResidentSosDuty
import com.ralbedor.guard.n1.threads.ThreadDocuments
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.simple.GateShortcut
import com.ralbedor.guard.n1.ui.simple.MesonChip
import com.ralbedor.guard.n1.ui.simple.NoticeEnd
import com.ralbedor.guard.n1.ui.simple.NoticeRow
import com.ralbedor.guard.n1.ui.simple.PointRow
import com.ralbedor.guard.n1.ui.simple.StatusIcon
import java.time.Instant
import java.time.OffsetDateTime

/**
 * The id is fixed at construction and picks the branch for every call; `row` must match the type
 * that branch casts it to, or rendering throws ClassCastException.
 */
class VisitFormRejectedRow1(
    private val classId: Int,
    private val row: Any?
) : Function3<Any?, Any?, Any?, Unit> {

    /**
     * Wrapping `Content` in a composable lambda gives a value that `invoke` can cast to its
     * three-argument form and call with an explicit composer.
     */
    private val content: @Composable (Any?) -> Unit = { receiver -> Content(receiver) }

    override fun invoke(receiver: Any?, composer: Any?, changed: Any?) {
        // A composable lambda compiles to a function taking the composer and the change flags as trailing arguments.
        @Suppress("UNCHECKED_CAST")
        val compiled = content as (Any?, Composer, Int) -> Unit
        // `changed` must be a boxed number; a null or non-numeric value fails the cast before
        // anything is composed.
        compiled(receiver, composer as Composer, (changed as Number).toInt())
    }

    @Suppress("UNCHECKED_CAST")
    @Composable
    private fun Content(receiver: Any?) {
        // Branches 1, 7 and 12 read the receiver as well as `row`; the other branches ignore the
        // receiver.
        when (classId) {
            0 -> {
                val rejected = row as PorterRejectedRow
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SosStep.Initials(rejected.name)
                    NameAndChip(rejected.name) {
                        StatusChip("Rechazado", Tone.Danger)
                    }
                }
                // A null plate becomes null here, so `listOfNotNull` drops it from the summary
                // line.
                val plate = rejected.plate?.let { "Patente $it" }
                val hora = rejected.capturedAt
                // Falls back step by step: the time-of-day form, then the short clock, then the
                // raw captured string when neither formatter returns a value.
                val clock = timeOfDay(hora, ChileTime.ZONE)
                    ?: shortClock(hora, ChileTime.ZONE)
                    ?: hora
                // For example, a doc label "RUT", plate "AB12" and clock "14:05" give "RUT ·
                // Patente AB12 · Captura 14:05"; a null doc label is left out.
                Text(
                    listOfNotNull(rejected.docLabel, plate, "Captura $clock").joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text("Motivo: ${rejected.reason}", style = MaterialTheme.typography.bodyMedium)
            }
            1 -> {
                val rows = receiver as List<LogbookRow>
                // The empty state and the loop do not exclude each other; an empty list simply
                // runs the loop zero times.
                if (rows.isEmpty()) EmptyState("Sin registros", false, null)
                for (it in rows) {
                    // Every action is a remembered no-op, so the lambdas keep their identity
                    // across recompositions; only the photo action comes from `row`.
                    LogbookRowView(
                        it,
                        emptyList(),
                        false,
                        false,
                        remember { {} },
                        remember { {} },
                        remember { { _: Any? -> } },
                        remember { {} },
                        remember { {} },
                        remember { { _: Any?, _: Any? -> } },
                        (row as LogbookActions).photo,
                        true
                    )
                }
            }
            2 -> {
                val r = row as LogbookRow
                StatusChip(logbookLabel(r.stage), logbookTone(r.stage))
                // The closed chip appears in addition to the stage chip, never instead of it.
                if (r.closed) StatusChip("Cerrada", Tone.Info)
            }
            3 -> {
                Text(
                    if ((row as ShiftsRefresh).loading) "Buscando turnos…" else "Buscar turnos",
                    style = MaterialTheme.typography.labelLarge
                )
            }
            4 -> {
                Text((row as SiteUnit).label, maxLines = 1)
            }
            5 -> {
                SectionTitle("Respuestas a SOS de residentes")
                for (alert in row as Iterable<ResidentSosAlert>) {
                    // Alerts for which `status` returns null are skipped, so only alerts that have
                    // a stage and a milestone get a row.
                    val (stage, milestone) = ResidentSosDuty.status(alert) ?: continue
                    InsetItem {
                        StatusIcon(stage)
                        Text(milestone)
                    }
                }
            }
            6 -> {
                val pages = (row as ThreadDocuments.Pages).pages
                Text(
                    "Solo ${pages.size} páginas",
                    Modifier.padding(GuardSpace.lg),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            7 -> {
                val notice = receiver as BuildingNotice
                val now = row as Instant
                val chileZone = ChileTime.ZONE
                // A missing or blank end time gives a null `end`, and then no chip is drawn.
                val end = notice.endsAt?.trim()?.takeIf { it.isNotEmpty() }?.let { parsed ->
                    val endAt = runCatching { OffsetDateTime.parse(parsed).toInstant() }.getOrNull()
                    when {
                        endAt == null -> NoticeEnd("Hasta $parsed", Tone.Neutral)
                        // `isAfter` is false when the end equals `now`, so a notice ending exactly
                        // now already reads as finished.
                        !endAt.isAfter(now) -> NoticeEnd("Terminó ${shortClock(parsed, chileZone)}", Tone.Neutral)
                        // Both instants are compared as calendar dates in the Chile zone; an end
                        // later on the same local date gets the warning tone, and a later date
                        // falls to the plain "Hasta" case.
                        endAt.atZone(chileZone).toLocalDate() == now.atZone(chileZone).toLocalDate() ->
                            NoticeEnd("Hoy hasta ${timeOfDay(parsed, chileZone)}", Tone.Warn)
                        else -> NoticeEnd("Hasta ${shortClock(parsed, chileZone)}", Tone.Neutral)
                    }
                }
                NoticeRow(
                    R.drawable.ic_bell,
                    notice.title,
                    Modifier.testTag("aviso-${notice.id}"),
                    shortClock(notice.publishedAt, chileZone)
                ) {
                    end?.let { StatusChip(it.label, it.tone) }
                }
            }
            8 -> {
                val inside = row as PorterInsideRow
                // Confirmed entries show no entry chip; only the other stages are flagged.
                if (inside.entryStage != PorterSyncStage.Confirmed) {
                    StatusChip(SosStep.chip(inside.entryStage), SosStep.tone(inside.entryStage))
                }
                // The checkout chip appears only once a checkout stage exists.
                inside.checkoutStage?.let {
                    StatusChip("Salida · ${SosStep.chip(it)}", SosStep.tone(it))
                }
                if (inside.blockedNote != null) StatusChip("Bloqueados", Tone.Danger)
            }
            9 -> {
                val onPick = row as (GateShortcut) -> Unit
                for (shortcut in GateShortcut.entries) {
                    val categoria = shortcut.categoria
                    MesonChip(
                        categoria.label,
                        categoria.icon,
                        remember(onPick, shortcut) { { onPick(shortcut) } },
                        Modifier.testTag(shortcut.tag)
                    )
                }
            }
            10 -> {
                val suggestion = row as Suggestion
                // A null unit label is dropped, leaving just the name.
                Text(
                    listOfNotNull(suggestion.name, suggestion.unitLabel).joinToString(" · "),
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            11 -> {
                val close = row as RoundClose
                StatusIcon(close.stage, size = GuardSize.iconButton)
                Text(
                    close.headline,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall
                )
                // Only the incomplete-close variant carries a summary, so other variants show the
                // icon and headline alone.
                if (close is RoundClose.ClosedIncomplete) {
                    Text(
                        close.summary,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
            12 -> {
                // The receiver supplies the stop and `row` supplies the duty state that `PointRow`
                // draws it with.
                val stop = receiver as PatrolStop
                PointRow(row as DutyUiState, stop)
            }
            else -> {
                // Any id not listed above falls here and expects `row` to be an AnnotatedString.
                Text(
                    row as AnnotatedString,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
