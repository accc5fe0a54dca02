/*
 * Builds a task screen header and its tab strip from framed icon buttons. TaskHeader emits three
 * children (the back row, the title and the actions row) into a Layout driven by
 * TaskHeaderMeasurePolicy. That policy keeps the back row and the actions at their own widths. It
 * moves the title to a line below when the gap between them is too narrow. IconTap shares one
 * interaction source between the large outer touch area and the smaller inner button, so only the
 * inner button draws the press feedback.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selectableGroup
import androidx.compose.ui.semantics.semantics
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.GuardTileShape

/**
 * Cabecera de tarea: botón de volver (con icono opcional), título y acciones a la derecha.
 * Si el título no cabe entre ambos extremos, pasa a una línea propia debajo.
 */
@Composable
fun TaskHeader(
    title: String,
    shortIcon: Int? = null,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable (RowScope.() -> Unit) = {},
) {
    copyRule { title }
    // The system back gesture calls the same onBack as the on-screen button for as long as this
    // header is composed.
    BackHandler(onBack = onBack)
    val scheme = MaterialTheme.colorScheme
    // The policy limits the actions to the width left after the back row. It keeps the title on
    // the same line only if the title's minimum intrinsic width fits the remaining gap. For
    // example, with maxWidth 360, back 56 and actions 96, the gap is 208. A title needing 250 is
    // then measured at the full 360 and placed under the row, and the total height becomes
    // max(back, actions) plus the title height.
    val measurePolicy = remember { TaskHeaderMeasurePolicy }
    // The policy reads the children by index as back, title and actions, so exactly these three
    // top-level children must stay in this order.
    Layout(
        content = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BackTap(onBack = onBack)
                // With no icon, the first row holds only the back button and gets no trailing
                // spacer.
                if (shortIcon != null) {
                    Icon(
                        painter = painterResource(shortIcon),
                        contentDescription = null,
                        modifier = Modifier.size(GuardSize.icon),
                        tint = scheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(GuardSpace.md))
                }
            }
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.headlineSmall,
            )
            Row(
                modifier = Modifier.padding(start = GuardSpace.sm),
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) { actions() }
        },
        modifier = modifier.fillMaxWidth(),
        measurePolicy = measurePolicy,
    )
}

/** Fila de pestañas sobre un fondo atenuado con borde. */
@Composable
fun TaskTabsHeader(tabs: @Composable (RowScope.() -> Unit)) {
    // selectableGroup marks the tabs as one group for accessibility services.
    Row(modifier = Modifier.fillMaxWidth().semantics { selectableGroup() }) {
        Box(modifier = Modifier.weight(1f)) {
            val medium = MaterialTheme.shapes.medium
            // matchParentSize sizes the framed background to the tabs row without taking part in
            // its measurement. The vertical padding insets the frame from the row's top and
            // bottom.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .padding(vertical = GuardSpace.xs)
                    .clip(medium)
                    .background(MaterialTheme.colorScheme.surfaceDim)
                    .border(GuardSize.hairline, MaterialTheme.colorScheme.outlineVariant, medium),
            )
            // The horizontal padding keeps the first and last tab inside the framed background.
            Row(
                modifier = Modifier.padding(horizontal = GuardSpace.xs),
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.xs),
            ) { tabs() }
        }
    }
}

/**
 * Wraps IconTap with the back arrow and a fixed spoken label. It leaves isStart false, so the
 * arrow sits at the start side of the touch area.
 */
@Composable
fun BackTap(onBack: () -> Unit, modifier: Modifier = Modifier) {
    IconTap(
        iconRes = R.drawable.ic_arrow_back,
        label = "Volver",
        onClick = onBack,
        modifier = modifier,
    )
}

/** Área táctil de tamaño mínimo con un botón de icono enmarcado. */
@Composable
fun IconTap(
    iconRes: Int,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isStart: Boolean = false,
) {
    val scheme = MaterialTheme.colorScheme
    // Both boxes use this source: the outer clickable emits the presses and the inner box draws
    // their indication.
    val interaction = remember { MutableInteractionSource() }
    // The touch area is GuardSize.touch, and the visible button inside it is GuardSize.iconButton.
    // isStart true pushes the button toward the end side, and false keeps it at the start side.
    Box(
        modifier = modifier
            .size(GuardSize.touch)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = label },
        contentAlignment = if (isStart) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // La indicación se dibuja solo sobre el botón interior, no sobre toda el área táctil.
        Box(
            modifier = Modifier
                .size(GuardSize.iconButton)
                .clip(GuardTileShape)
                .background(scheme.surfaceContainer)
                .indication(interaction, LocalIndication.current)
                .border(GuardSize.hairline, scheme.outlineVariant, GuardTileShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description because the label is already set on the outer
            // clickable's semantics.
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(GuardSize.icon),
                tint = scheme.onSurface,
            )
        }
    }
}
