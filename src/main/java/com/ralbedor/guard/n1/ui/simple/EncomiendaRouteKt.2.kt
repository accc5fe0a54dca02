package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.parcel.ParcelPendingRow
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.GuardTileShape
import com.ralbedor.guard.n1.ui.scaledAtMost

@Composable
fun HandoverRow(row: ParcelPendingRow) {
    // A row without a collect stage renders nothing, not even the unit label.
    val collected = row.collectStage ?: return
    val device = asMark(collected, offline = false)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.lg),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = GuardSize.touch)
            .padding(horizontal = GuardSpace.lg),
    ) {
        copyRule({ "Entrega" })
        UnitFigure(row.unitLabel)
        Text(
            "Entrega",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        StatusIcon(device)
        // When present, the note takes the remaining width. Without one, the row ends at the
        // status icon.
        row.collectNote?.let { note ->
            Text(note, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
fun NotSaved(detail: String) {
    copyRule({ "No se guardó" })
    Text(
        "No se guardó",
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.semantics { contentDescription = detail },
    )
}

@Composable
fun PadIcon(modifier: Modifier, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        shape = MaterialTheme.shapes.small,
        color = colors.surfaceContainer,
        contentColor = colors.onSurfaceVariant,
        border = BorderStroke(GuardSize.hairline, colors.outlineVariant),
        modifier = modifier
            .heightIn(min = GuardSize.touch)
            .semantics { contentDescription = "Borrar" },
    ) {
        // The icon has no description of its own because the surrounding Surface already announces
        // "Borrar" for the whole button.
        Icon(painterResource(R.drawable.ic_backspace), contentDescription = null)
    }
}

@Composable
fun ParcelTabs(selected: Boolean, onPendings: () -> Unit, onDelivered: () -> Unit) {
    Text(
        "Encomiendas",
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.semantics { heading() },
    )
    // One flag drives both tabs, so exactly one is always selected: true selects "Pendientes" and
    // false selects "Entregadas". A count of 0 keeps both tabs badge-free.
    TaskTabsHeader {
        TaskTab(title = "Pendientes", selected = selected, count = 0, onClick = onPendings, modifier = Modifier)
        TaskTab(title = "Entregadas", selected = !selected, count = 0, onClick = onDelivered, modifier = Modifier)
    }
}

@Composable
fun TaskTab(
    title: String,
    selected: Boolean,
    count: Int,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    copyRule({ title })
    val colors = MaterialTheme.colorScheme
    val container = if (selected) colors.surfaceContainer else colors.surfaceDim
    val content = if (selected) colors.onSurface else colors.onSurfaceVariant
    // Shared by the clickable box and the inner tile, which draws the press indication.
    val interactionSource = remember { MutableInteractionSource() }
    // Ripple is turned off on the outer box and drawn on the inner tile instead. The box keeps the
    // full touch height, while the tile may be shorter.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .heightIn(min = GuardSize.touch)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Tab,
                onClick = onClick,
            )
            .semantics { this.selected = selected },
    ) {
        // The clip comes before background and indication so both the fill and the press ripple
        // stay inside GuardTileShape. Only the selected tab gets the outline border.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = GuardSize.iconButton)
                .clip(GuardTileShape)
                .background(container)
                .indication(interactionSource, LocalIndication.current)
                .then(if (selected) Modifier.border(GuardSize.hairline, colors.outlineVariant, GuardTileShape) else Modifier)
                .padding(horizontal = GuardSpace.md),
        ) {
            // weight(1f, fill = false) lets a long title shrink to make room for the count badge
            // without stretching short titles. Titles wrap to at most two lines, then ellipsize.
            Text(
                title,
                style = MaterialTheme.typography.titleMedium.scaledAtMost(1.3f).copy(lineBreak = LineBreak.Heading),
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                color = content,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // Zero or negative counts show no badge at all.
            if (count > 0) {
                Surface(
                    shape = MaterialTheme.shapes.extraLarge,
                    color = colors.primary,
                    contentColor = colors.onPrimary,
                ) {
                    Text(count.toString(), modifier = Modifier.padding(horizontal = GuardSpace.sm))
                }
            }
        }
    }
}

@Composable
private fun SummaryRow(porterDone: Int, parcelsDone: Int, problems: Int, whose: String) {
    Text(t("Tu día hoy"), style = MaterialTheme.typography.titleMedium)
    Row(
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        modifier = Modifier
            .light()
            .fillMaxWidth(),
    ) {
        // Each of the three panels uses weight(1f), so they split the row width equally.
        DonePanel(
            title = t("Paquetes entregados"),
            unit = t("paquetes"),
            figure = porterDone.toString(),
            label = t("hoy"),
        )
        DonePanel(
            title = t("Encomiendas y documentos entregados"),
            unit = t("sobres"),
            figure = parcelsDone.toString(),
            label = t("hoy"),
        )
        AttentionPanel(problems = problems, whose = whose)
    }
}

@Composable
private fun RowScope.DonePanel(title: String, unit: String, figure: String, label: String) {
    val colors = MaterialTheme.colorScheme
    Surface(
        shape = MaterialTheme.shapes.large,
        color = colors.surface,
        border = BorderStroke(GuardSize.hairline, colors.outlineVariant),
        modifier = Modifier
            .weight(1f)
            .sizeIn(minHeight = GuardSize.panelMin),
    ) {
        Column(Modifier.padding(GuardSpace.lg)) {
            Text(
                title,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(GuardSpace.lg))
            // The figure is built as label, number, then unit. For example, "hoy", 3 and
            // "paquetes" give "hoy 3 paquetes".
            UnitFigure("$label $figure $unit")
        }
    }
}

@Composable
private fun RowScope.AttentionPanel(problems: Int, whose: String) {
    val count = problems.toString()
    val colors = MaterialTheme.colorScheme
    // This tint is applied only to the "Tocá para verlas" prompt.
    val warn = colors.tertiary
    Surface(
        shape = MaterialTheme.shapes.large,
        color = colors.surface,
        border = BorderStroke(GuardSize.hairline, colors.outlineVariant),
        modifier = Modifier
            .weight(1f)
            .sizeIn(minHeight = GuardSize.panelMin),
    ) {
        Column(Modifier.padding(GuardSpace.lg), verticalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
            Text(
                t("Atención"),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading() },
            )
            // This spacer adds to the md gap that spacedBy already puts between children.
            Spacer(Modifier.height(GuardSpace.lg))
            // A check icon in tertiary means nothing is pending. An arrow in primary means
            // something is.
            StatusLine(
                mark = StageMark(
                    if (problems == 0) Icons.Outlined.CheckCircle else Icons.AutoMirrored.Filled.ArrowForward,
                    if (problems == 0) colors.tertiary else colors.primary,
                    "",
                ),
                text = "",
                strong = true,
                iconSize = GuardSize.field,
                hero = true,
            )
            // The count string is passed as the value for the {n} placeholder. For example,
            // problems = 4 supplies "4".
            Text(
                if (problems == 0) t("Nada para hacer") else f("{n} faltan", count),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.ExtraBold,
            )
            // The problems == 0 branch is checked first, so whose is ignored when nothing is
            // pending. The fallback text shows only when problems is nonzero and whose is empty.
            // Negative problems take the nonzero branches.
            when {
                problems == 0 -> Text(
                    t("Todo está al día"),
                    style = MaterialTheme.typography.bodyLarge,
                    color = colors.onSurfaceVariant,
                )

                whose.isNotEmpty() -> {
                    Text(
                        whose,
                        style = MaterialTheme.typography.bodyLarge,
                        color = colors.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(t("Tocá para verlas"), style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, color = warn)
                }

                else -> Text(
                    t("palabra exacta preservada"),
                    style = MaterialTheme.typography.bodyLarge,
                    color = colors.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun SectionHeading(title: String) {
    Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
}

@Composable
private fun EmptyLine(text: String) {
    Text(text, style = MaterialTheme.typography.bodyLarge)
}

/**
 * image, tint and description together describe one status icon for StatusLine.
 */
private data class StageMark(val image: ImageVector, val tint: Color, val description: String)
