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

import com.ralbedor.guard.n1.duty.MyShiftRow
import com.ralbedor.guard.n1.ui.simple.StatusChip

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

            // The cancelled and finished checks are independent, so a row with both flags shows
            // both chips.
            if (item.cancelled) {
                StatusChip(
                    label = "Cancelado",
                    iconRes = R.drawable.ic_close,
                    tone = Tone.Warn,
                )
                // The reason appears only for a cancelled row and is skipped when cancelReason is
                // null.
                item.cancelReason?.let { reason ->
                    Text(
                        text = reason,
                        style = MaterialTheme.typography.bodyMedium,
                        color = LocalGuardStatus.current.warn,
                    )
                }
            }
            if (item.finished) {
                StatusChip(
                    label = "Turno terminado",
                    iconRes = R.drawable.ic_check,
                    tone = Tone.Neutral,
                )
            }
        }
    }
}

@Composable
private fun ShowHideButton(off: Boolean, shown: MutableState<Boolean>) {
    QuietButton(
        if (shown.value) "Ocultar" else "Mostrar",
        { if (!off) shown.value = !shown.value },
    )
}

@Composable
private fun InvalidRutText(invalidRut: Boolean, colorScheme: ColorScheme) {
    // Nothing is drawn when the RUT is valid.
    if (invalidRut) {
        Text(
            text = "RUT inválido",
            color = colorScheme.error,
        )
    }
}
