/*
 * Draws the off-duty screens of the guard app in Jetpack Compose: the queued clock-out screen, the
 * off-duty start screen, and the closed-shift screen with its report counts. A helper also builds
 * a text label for a shift. Each route reads a DutyUiState snapshot and the current time, then
 * picks what to show. It hands user taps back through callbacks and never changes the state
 * itself. OffDutyRoute shows exactly one main action, and it gets there by working in order
 * through the shift, the override ask, the clock-in window and the site geofence.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.day.DayPick
import com.ralbedor.guard.n1.duty.ClockInWindow
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.duty.turnoHours
import com.ralbedor.guard.n1.duty.turnoPlace
import com.ralbedor.guard.n1.postorder.DarReportSummary
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.OverrideActions
import com.ralbedor.guard.n1.ui.OverrideAsk
import com.ralbedor.guard.n1.ui.OverrideCard
import com.ralbedor.guard.n1.ui.SecondaryButton
import com.ralbedor.guard.n1.ui.PrimaryButton
import com.ralbedor.guard.n1.ui.AttentionBanner
import com.ralbedor.guard.n1.ui.LoadingState
import com.ralbedor.guard.n1.session.GuardCredentialCard as GuardCredentialCardView
import com.ralbedor.guard.n1.ui.ShiftsRead
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.askInFlight
import com.ralbedor.guard.n1.ui.canAskEarly
import com.ralbedor.guard.n1.ui.canTapEnterDuty
import com.ralbedor.guard.n1.ui.savedLine
import com.ralbedor.guard.n1.ui.shiftHeader
import com.ralbedor.guard.n1.ui.shiftTitle

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId

/** Ícono grande en un círculo tintado, con el título centrado debajo. */
@Composable
private fun ColumnScope.BigState(icon: Int, tint: Color, title: String) {
    // The circle uses the same tint as the icon, but at 16% alpha. This keeps the solid icon
    // readable on it while both share one status colour.
    Box(
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(top = GuardSpace.xl)
            .size(GuardSize.touch)
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description, so screen readers rely on the title below. The title
        // carries heading semantics, which lets those users jump straight to it.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(GuardSize.iconAction),
            tint = tint,
        )
    }
    Text(
        text = title,
        modifier = Modifier.fillMaxWidth().semantics { heading() },
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineMedium,
    )
}

/**
 * Shows one counter: an icon, the number and a short label. The singular and plural words are used
 * only in the spoken description. The caller's modifier is where the tile's width comes from, such
 * as a weight inside a Row.
 */
@Composable
internal fun CountTile(
    icon: Int,
    value: Int,
    label: String,
    singular: String,
    plural: String,
    modifier: Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        // Lectores de pantalla: "1 novedad" / "3 novedades" en vez de número y rótulo sueltos.
        modifier = modifier.clearAndSetSemantics {
            // Only exactly 1 takes the singular form. A value of 0 uses the plural, so it is read
            // as "0 novedades".
            contentDescription = "$value ${if (value == 1) singular else plural}"
        },
        shape = MaterialTheme.shapes.medium,
        color = scheme.surfaceContainerLow,
        border = BorderStroke(GuardSize.hairline, scheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(GuardSpace.md),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.xs),
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(GuardSize.icon),
                tint = scheme.onSurfaceVariant,
            )
            // Tabular figures keep every digit the same width, so tiles line up. A zero count is
            // dimmed to onSurfaceVariant so that non-zero counts stand out.
            Text(
                text = value.toString(),
                color = if (value == 0) scheme.onSurfaceVariant else scheme.onSurface,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.headlineMedium.copy(fontFeatureSettings = "tnum"),
            )
            Text(
                text = label,
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Lays the four report counts out as a 2×2 grid. Each tile has weight 1f, so the two in a row
 * split the width evenly. Below the grid go the relief line and any supervisor notes.
 */
@Composable
private fun DarCounts(summary: DarReportSummary) {
    Column(verticalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        ) {
            CountTile(
                R.drawable.ic_route, summary.checkpointCount, "Puntos", "punto de ronda", "puntos de ronda",
                Modifier.weight(1f),
            )
            CountTile(
                R.drawable.ic_description, summary.logbookCount, "Novedades", "novedad", "novedades",
                Modifier.weight(1f),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        ) {
            CountTile(
                R.drawable.ic_warning_filled, summary.incidentCount, "Incidentes", "incidente", "incidentes",
                Modifier.weight(1f),
            )
            // Singular and plural are the same word here, so the spoken text is "1 SOS" or "2
            // SOS".
            CountTile(
                R.drawable.ic_e911_emergency_filled, summary.sosCount, "SOS", "SOS", "SOS",
                Modifier.weight(1f),
            )
        }
        // When relievedBy is null, relief is null too and no line is drawn.
        val relief = summary.relievedBy?.let { "Te relevó ${it.guardName} · registrado por el supervisor" }
        relief?.let { Text(text = it, style = MaterialTheme.typography.titleMedium) }
        // Each source is compared exactly against "supervisor". Any other value, null included,
        // adds no note, and both notes can show at once.
        buildList {
            if (summary.clockInSource == "supervisor") add("La entrada la registró un supervisor, no este teléfono.")
            if (summary.clockOutSource == "supervisor") add("La salida la registró un supervisor, no este teléfono.")
        }.forEach { note ->
            Text(
                text = note,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Shown while a clock-out waits to be sent. It shows the clock-out time only when the session
 * really is ClockOutPending.
 */
@Composable
internal fun ColumnScope.ExitQueuedRoute(state: DutyUiState, onRetry: () -> Unit) {
    BigState(R.drawable.ic_schedule, LocalGuardStatus.current.warn, "Salida en cola")
    Row(
        modifier = Modifier.align(Alignment.CenterHorizontally),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        // Hora en que se marcó la salida, si el turno quedó con la salida pendiente.
        val exitAt = (state.session as? DutySession.ClockOutPending)?.actedAt?.let { actedAt ->
            "Salida " + Instant.ofEpochMilli(actedAt.wallClockMs).atZone(ChileTime.ZONE).format(ChileTime.HH_MM)
        }
        // exitAt is null when the session is another type or has no actedAt. The epoch
        // milliseconds are shown in ChileTime.ZONE, whatever zone the phone uses.
        exitAt?.let { StatusChip(it, R.drawable.ic_schedule, Tone.Warn) }
        // This chip is drawn every time this screen appears; nothing here checks the GPS state.
        StatusChip("GPS apagado", R.drawable.ic_location_off, Tone.Neutral)
    }
    // While busy the button is disabled and reads "Enviando…", so onRetry cannot fire again until
    // the state stops being busy.
    val busy = state.busy
    BigAction(
        if (busy) "Enviando…" else "Reintentar",
        R.drawable.ic_refresh,
        onRetry,
        Modifier.fillMaxWidth(),
        style = BigActionStyle.Primary,
        enabled = !busy,
    )
}

/**
 * The start screen while off duty. It shows the shift card and a hint about the next step. It then
 * shows one action, chosen in this order: reload shifts when none is assigned; nothing while an
 * ask is in flight; an outline start button for an offered override; the primary start button once
 * granted; otherwise ask early, reload the building, or start.
 */
@Composable
internal fun ColumnScope.OffDutyRoute(
    state: DutyUiState,
    now: OffsetDateTime,
    onClockIn: (Boolean) -> Unit,
    onReloadSite: () -> Unit,
    onSettings: () -> Unit,
    override: OverrideActions,
) {
    // With no assigned shift, window stays null. ShiftCard may still show a finished shift.
    val shift = state.assignedShift
    // Sin turno asignado no hay ventana de entrada.
    val window = shift?.let { ClockInWindow.of(it, now) }
    // El engrane queda alineado a la derecha, haya o no aviso a su lado.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) { ShiftCorner(state, now) }
        SettingsButton(onSettings)
    }
    val header = shiftHeader(state, now)
    // Only an Open window passes its minutesLate on. Every other case passes 0, and ShiftCard then
    // hides the late warning, since it needs minutesLate > 0.
    ShiftCard(state, now, minutesLate = (window as? ClockInWindow.Open)?.minutesLate ?: 0)
    val ask = state.overrideAsk
    // The hint line shows only while there is no override ask. Once an ask exists, the
    // OverrideCard below stands in for it.
    if (ask == null) {
        // mismo paso que la tarjeta pinta debajo del turno:
        val cardShowsSameStep = header.nextStep == "Toca «Empezar turno»" ||
            (shift == null && header.nextStep == shiftTitle(state, now))
        if (!cardShowsSameStep) {
            Text(
                text = header.nextStep,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.semantics(mergeDescendants = false) {
                    // Tagged for UI tests. mergeDescendants = false keeps the text as its own
                    // semantics node.
                    testTag = "offduty-next"
                },
            )
        }
    }
    // Kept as a lambda because two branches below draw the same primary button: the granted branch
    // and the last fallback. This button passes true to onClockIn, while the offered branch passes
    // false.
    val enterDuty: @Composable () -> Unit = {
        BigAction(
            "Empezar turno",
            R.drawable.ic_login,
            { onClockIn(true) },
            Modifier.fillMaxWidth(),
            style = BigActionStyle.Primary,
            enabled = state.canTapEnterDuty(now),
        )
    }
    val busy = state.busy
    // The override card is drawn above whatever action button the branches below choose.
    if (ask != null) OverrideCard(ask, busy, override)
    val asking = state.askInFlight
    val granted = ask is OverrideAsk.Approved
    val siteLoading = state.siteLoading
    val shiftsRead = state.shiftsRead
    // With no shift, the only action is reloading. Its label reads "Buscando turnos…" while
    // loading, "Reintentar" after a failed read, and "Buscar turnos" otherwise. It is disabled
    // while busy or loading.
    if (shift == null) {
        BigAction(
            if (siteLoading) "Buscando turnos…"
            else if (shiftsRead is ShiftsRead.Failed) "Reintentar" else "Buscar turnos",
            R.drawable.ic_refresh,
            onReloadSite,
            Modifier.fillMaxWidth(),
            style = BigActionStyle.Outline,
            enabled = !busy && !siteLoading,
        )
    } else {
        // Order matters here. An ask in flight hides every button, even when the ask is Offered.
        // An Offered ask is checked before Approved, and the fallback runs only with no ask or
        // another kind of ask.
        when {
            // Draws nothing on purpose, so no second request or clock-in can start while an ask is
            // pending.
            asking -> { }
            ask is OverrideAsk.Offered -> {
                // For an offered override, the outline start button is hidden before the window
                // opens. In that case only the override card can be used.
                if (window !is ClockInWindow.Before) {
                    BigAction(
                        "Empezar turno",
                        R.drawable.ic_login,
                        { onClockIn(false) },
                        Modifier.fillMaxWidth(),
                        style = BigActionStyle.Outline,
                        enabled = state.canTapEnterDuty(now),
                    )
                }
            }

            granted -> enterDuty()

            else -> {
                // Traced: Before with a geofenced, null or loading site shows "Pedir permiso".
                // Before or Open with a loaded site that has no geofence shows "Reintentar
                // edificio". Open with a geofenced site, or with a null site, falls to enterDuty,
                // where canTapEnterDuty decides whether it is enabled.
                val earlyAllowed = window is ClockInWindow.Before
                val site = state.site
                if (earlyAllowed && (site == null || site.geofence != null || siteLoading)) {
                    // The label reads "Buscando…" while locating. canAskEarly decides whether the
                    // button is enabled, and tapping it calls override.askEarly.
                    SecondaryButton(
                        if (state.locating) "Buscando…" else "Pedir permiso",
                        canAskEarly(state, now),
                        override.askEarly,
                    )
                } else if (site != null && site.geofence == null && !siteLoading) {
                    // El edificio llegó sin geocerca: se vuelve a pedir.
                    PrimaryButton("Reintentar edificio", !busy, onReloadSite)
                } else {
                    enterDuty()
                }
            }
        }
    }
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    Text(
        text = "Fuera de servicio, Guardia no comparte tu ubicación. Solo la lee una vez si tocas «Empezar turno».",
        style = MaterialTheme.typography.bodySmall,
        color = onSurfaceVariant,
    )
    // Shown only when the building list came from storage on the phone, not from the network.
    if (state.sitesFromPhone) {
        Text(
            text = "Sin conexión: edificios guardados en el teléfono.",
            style = MaterialTheme.typography.bodyMedium,
            color = onSurfaceVariant,
        )
    }
    // Turnos leídos del teléfono: pueden no estar al día.
    (shiftsRead as? ShiftsRead.Phone)?.let { saved ->
        Text(
            text = savedLine(saved),
            style = MaterialTheme.typography.bodyMedium,
            color = onSurfaceVariant,
        )
        // The warning colour marks that the saved shifts may be out of date.
        Text(
            text = "Sin conexión: puede haber cambios",
            style = MaterialTheme.typography.bodyMedium,
            color = LocalGuardStatus.current.warn,
        )
    }
    // The credential card appears only when the state holds one.
    state.credentialCard?.let { card -> GuardCredentialCardView(card) }
}

/**
 * A gear icon with "Ajustes" as its label. It is passed as the last argument, which is true, with
 * no extra modifier.
 */
@Composable
internal fun SettingsButton(onClick: () -> Unit) {
    IconTap(R.drawable.ic_settings, "Ajustes", onClick, Modifier, true)
}

/**
 * Card that shows the shift hours and place. If there is no shift to show, it shows the title from
 * shiftTitle instead. It adds a late notice when minutesLate is positive.
 */
@Composable
private fun ShiftCard(state: DutyUiState, now: OffsetDateTime, minutesLate: Int) {
    val scheme = MaterialTheme.colorScheme
    // Sin turno asignado se muestra el que acaba de terminar, si lo hay.
    val shift = state.assignedShift ?: state.finishedShift(now)
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = GuardSpace.sm),
        shape = MaterialTheme.shapes.medium,
        color = scheme.surfaceContainerLow,
        border = BorderStroke(GuardSize.hairline, scheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(GuardSpace.lg),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.xs),
        ) {
            Text(
                text = "Tu turno",
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // This fallback text is the same shiftTitle that OffDutyRoute checks against, so the
            // hint is not printed twice.
            if (shift != null) {
                // Hours are shown in ChileTime.ZONE and use tabular figures so the digits stay
                // aligned.
                Text(
                    text = turnoHours(shift, ChileTime.ZONE),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.displaySmall.copy(fontFeatureSettings = "tnum"),
                )
                Text(
                    text = turnoPlace(shift),
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else {
                Text(
                    text = shiftTitle(state, now),
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            // For example, with minutesLate 7 the notice reads "Vas 7 min tarde…". With 0 it stays
            // hidden.
            if (minutesLate > 0) {
                Text(
                    text = "Vas $minutesLate min tarde; la entrada quedará registrada como tardía",
                    color = LocalGuardStatus.current.warn,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * The closed-shift screen. In order of preference, it shows the report counts when lastDar exists,
 * then the error with a retry button, then a loading state. "Listo" is shown in every case.
 */
@Composable
internal fun ColumnScope.ShiftClosedRoute(
    state: DutyUiState,
    onRefreshDar: () -> Unit,
    onDone: () -> Unit,
) {
    BigState(R.drawable.ic_check, LocalGuardStatus.current.ok, "Turno cerrado")
    Row(modifier = Modifier.align(Alignment.CenterHorizontally)) {
        StatusChip("Confirmado", R.drawable.ic_check, Tone.Ok)
    }
    val busy = state.busy
    val lastDar = state.lastDar
    if (lastDar != null) {
        DarCounts(lastDar)
    } else {
        val darError = state.darError
        if (darError != null) {
            AttentionBanner(darError)
            BigAction(
                "Reintentar",
                R.drawable.ic_refresh,
                onRefreshDar,
                Modifier.fillMaxWidth(),
                style = BigActionStyle.Outline,
                enabled = !busy,
            )
        } else {
            LoadingState("Cargando el reporte del turno…")
        }
    }
    // "Listo" is disabled while busy, so onDone cannot run during a DAR refresh.
    BigAction(
        "Listo",
        R.drawable.ic_check,
        onDone,
        Modifier.fillMaxWidth(),
        style = BigActionStyle.Primary,
        enabled = !busy,
    )
}

/**
 * Builds a shift label: a day word, then the start and end hours. Both times are taken in the
 * given zone, so the day comes from the local date and not from the stored offset. For example, a
 * start on the calendar day after now's date in that zone gives "Mañana" plus the hours.
 */
internal fun shiftChip(
    startsAt: OffsetDateTime,
    endsAt: OffsetDateTime,
    now: OffsetDateTime,
    zone: ZoneId,
): String {
    // Both instants move into the same zone before their dates are compared. Two offsets could put
    // the same moment on different dates.
    val s = startsAt.atZoneSameInstant(zone)
    val today = now.atZoneSameInstant(zone).toLocalDate()
    // LocalDate equality is checked branch by branch. Dates other than yesterday, today or
    // tomorrow fall to DayPick.label.
    val day = when (s.toLocalDate()) {
        today -> "Hoy"
        today.plusDays(1) -> "Mañana"
        today.minusDays(1) -> "Ayer"
        else -> DayPick.label(s.toLocalDate())
    }
    // The end time only adds its hour. An overnight shift shows no second day, and an en dash sits
    // between the two hours.
    return "$day ${(s.format(HOUR))}–${endsAt.atZoneSameInstant(zone).format(HOUR)}"
}
