/*
 * Turns the guard's upcoming shifts into display rows and draws them in a card. myShiftRows keeps
 * the shifts that MyShiftsRules.upcoming returns for now, converts their times to ChileTime.ZONE,
 * and builds day, hour and place labels plus cancelled and finished flags. MyShiftsCard takes
 * those rows with a ShiftsRead source and an optional ShiftsRefresh, and draws each row through
 * MyShiftRowCard. Whether rows are listed depends on a saveable boolean that only ShowHideButton
 * flips, and it flips only while there are rows.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import cl.safedipro.guardia.R

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.ralbedor.guard.n1.duty.MyShiftRow
import com.ralbedor.guard.n1.duty.MyShiftsRules
import com.ralbedor.guard.n1.duty.isCancelled
import com.ralbedor.guard.n1.duty.isFinished
import com.ralbedor.guard.n1.time.ChileTime
import java.time.Instant
import java.time.OffsetDateTime
import com.ralbedor.guard.n1.ui.simple.StatusChip

/** The upcoming shifts of [state] as rows. */
/** The upcoming shifts of [state] as rows. */
fun myShiftRows(state: DutyUiState, now: OffsetDateTime): List<MyShiftRow> = MyShiftsRules.upcoming(state.myShifts, now).map { shift ->
    val day = shift.startsAt.atZoneSameInstant(ChileTime.ZONE).toLocalDate()
    // Today is taken in the same zone as the shift's day, so "Hoy" and "Mañana" follow the Chile
    // calendar and not the offset carried by now.
    val today = now.atZoneSameInstant(ChileTime.ZONE).toLocalDate()
    // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday) and monthValue from 1 to 12, hence the
    // minus one; a shift two or more Chile days ahead on the 14th reads as the weekday entry, then
    // "14", then the month entry.
    val dayLabel = when (day) {
        today -> "Hoy"
        today.plusDays(1) -> "Mañana"
        else -> "${MyShiftsRules.WEEKDAYS[day.dayOfWeek.value - 1]} ${day.dayOfMonth} " + MyShiftsRules.MONTHS[day.monthValue - 1]
    }
    // A post name is trimmed, dropped when blank and otherwise joined with " · ", so site "Torre"
    // with post " Acceso " gives "Torre · Acceso", and a null or blank post gives just "Torre";
    // the cancel reason survives only for a cancelled shift with a non-blank reason, and a
    // cancelled shift is never marked finished.
    MyShiftRow(
        id = shift.id,
        dayLabel = dayLabel,
        hoursLabel = shift.startsAt.atZoneSameInstant(ChileTime.ZONE).format(MyShiftsRules.HOURS) +
            "–" + shift.endsAt.atZoneSameInstant(ChileTime.ZONE).format(MyShiftsRules.HOURS),
        placeLabel = shift.siteName + shift.postName
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { " · $it" }
            .orEmpty(),
        cancelled = shift.isCancelled,
        cancelReason = shift.cancelReason?.trim()?.takeIf { shift.isCancelled && it.isNotEmpty() },
        finished = !shift.isCancelled && shift.isFinished(state.finishedShiftIds),
    )
}

/**
 * The guard's upcoming shifts: where the list was read from, a refresh when [refresh] is given,
 * and one row per shift (hidden and shown with the header's button). [title] replaces "Mis turnos".
 */
@Composable
fun MyShiftsCard(rows: List<MyShiftRow>, title: String?, read: ShiftsRead, refresh: ShiftsRefresh?) {
    // rememberSaveable keeps the show or hide choice across recomposition and configuration
    // changes; it starts as shown.
    val shown = rememberSaveable { mutableStateOf(true) }
    GuardCard(Modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title ?: "Mis turnos",
                Modifier.weight(1f).semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
            )
            // With no refresh there is no control at all; while loading a spinner replaces the
            // button, and a disabled refresh still shows "Actualizar" but its click does nothing.
            if (refresh != null) {
                if (refresh.loading) {
                    CircularProgressIndicator(Modifier.size(GuardSize.icon))
                } else {
                    QuietButton("Actualizar", { if (refresh.enabled) refresh.onClick() })
                }
            }
            // Passing rows.isEmpty() makes the button ignore clicks when there is nothing to list.
            ShowHideButton(rows.isEmpty(), shown)
        }
        // Server and Loading give no source line; a phone copy shows its save time, converted from
        // epoch milliseconds to Chile hours and minutes; a failure says whether the device was
        // offline.
        val source = when (read) {
            ShiftsRead.Server, ShiftsRead.Loading -> null
            is ShiftsRead.Phone -> "Guardados en el teléfono · " +
                Instant.ofEpochMilli(read.savedAtEpochMs).atZone(ChileTime.ZONE).format(ChileTime.HH_MM)
            is ShiftsRead.Failed -> if (read.offline) "Sin conexión: no se pudieron leer tus turnos" else "No se pudieron leer tus turnos"
        }
        if (source != null) {
            Text(source, color = LocalGuardStatus.current.warn, style = MaterialTheme.typography.bodyMedium)
        }
        // The empty message appears whatever the shown state is; rows are drawn only when shown is
        // true.
        if (rows.isEmpty()) {
            Text("Sin turnos próximos", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else if (shown.value) {
            // A cancelled or finished row is drawn dimmed.
            rows.forEach { MyShiftRowCard(it, it.cancelled || it.finished) }
        }
    }
}

@Composable
private fun MyShiftRowCard(item: MyShiftRow, off: Boolean) {
    Row(
        modifier = Modifier.padding(GuardSpace.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
    ) {
        Box(
            modifier = Modifier
                .size(GuardSize.iconButton)
                .clip(MaterialTheme.shapes.medium)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative, so it has no content description; a dimmed row tints it
            // onSurfaceVariant instead of primary.
            Icon(
                painter = painterResource(R.drawable.ic_schedule),
                contentDescription = null,
                modifier = Modifier.size(GuardSize.icon),
                tint = if (off) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.primary
                },
            )
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.xs),
        ) {
            Text(
                text = item.dayLabel,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                text = item.hoursLabel,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = item.placeLabel,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // cancelReason is already null unless the shift is cancelled, so the reason line needs
            // no further check.
            if (item.cancelled) {
                StatusChip("Cancelado", R.drawable.ic_close, Tone.Warn)
                item.cancelReason?.let { reason ->
                    Text(
                        text = reason,
                        style = MaterialTheme.typography.bodyMedium,
                        color = LocalGuardStatus.current.warn,
                    )
                }
            }
            // finished excludes cancelled shifts, so a row shows at most one status chip.
            if (item.finished) {
                StatusChip("Turno terminado", R.drawable.ic_check, Tone.Neutral)
            }
        }
    }
}

@Composable
private fun ShowHideButton(off: Boolean, shown: MutableState<Boolean>) {
    // The label follows the current state; when off is true the click leaves the state unchanged,
    // so the label stays as it was.
    QuietButton(
        if (shown.value) "Ocultar" else "Mostrar",
        { if (!off) shown.value = !shown.value },
    )
}

/**
 * Shows "RUT inválido" in the scheme's error color only when invalidRut is true, and draws nothing
 * otherwise.
 */
@Composable
private fun InvalidRutText(invalidRut: Boolean, colorScheme: ColorScheme) {
    if (invalidRut) {
        Text(
            text = "RUT inválido",
            color = colorScheme.error,
        )
    }
}
