/*
 * Draws the home screen's assistant strip as a bordered Surface holding a header row and, when
 * there is a proposal, a large primary action beneath it. The nullable propuesta chooses the
 * layout. With a proposal, the header shows its detail next to a "Ahora no" button and a BigAction
 * runs it. Without one, the header shows a fallback title, an optional round label and a chevron.
 * Both callbacks receive the current propuesta, so the caller decides what running or postponing
 * it means.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.Propuesta
import com.ralbedor.guard.n1.ui.QuietButton

/**
 * Franja del asistente. Sin propuesta muestra la ronda siguiente (tocable);
 * con propuesta ofrece ejecutarla o dejarla para después. Sin propuesta ni
 * acción de toque no se dibuja.
 */
@Composable
fun AssistantStrip(
    propuesta: Propuesta?,
    nextRound: String?,
    onRun: (Propuesta) -> Unit,
    onLater: (Propuesta) -> Unit,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean
) {
    // This early return means that propuesta = null and onClick = null emit nothing, even when
    // nextRound is set.
    if (propuesta == null && onClick == null) return
    // The background, border line and spark tint all come from this composition local.
    val colors = LocalGuardStatus.current
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val shape = MaterialTheme.shapes.large
    // The clip comes before clickable so the touch feedback stays inside the rounded shape. The
    // click modifier is attached only when onClick is non-null, so with both a proposal and
    // onClick, taps outside the buttons also fire onClick.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .then(
                if (onClick != null) Modifier.clickable(
                    onClickLabel = "Asistente",
                    role = Role.Button,
                    onClick = onClick
                ) else Modifier
            )
            .testTag("inicio-asistente"),
        shape = shape,
        color = colors.agentBg,
        contentColor = MaterialTheme.colorScheme.onSurface,
        border = BorderStroke(GuardSize.hairline, colors.agentLine)
    ) {
        // The column stacks the header row above the primary action, which is present only when
        // there is a proposal.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The minimum height keeps the row at touch size. The end padding shrinks to xs when
            // the trailing item is the "Ahora no" button and is lg otherwise.
            Row(
                modifier = Modifier
                    .heightIn(min = GuardSize.touch)
                    .padding(start = GuardSpace.lg, end = if (propuesta != null) GuardSpace.xs else GuardSpace.lg),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)
            ) {
                Icon(
                    painterResource(R.drawable.ic_spark), null,
                    modifier = Modifier.size(GuardSize.icon),
                    tint = colors.agent
                )
                // With weight(1f) the text takes whatever width is left, so the trailing button,
                // label and chevron keep their size. Long details are cut to one line with an
                // ellipsis.
                Text(
                    propuesta?.detail ?: "Asistente",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The lambda is remembered per onLater and propuesta pair, so a new proposal or
                // callback produces a fresh click handler.
                if (propuesta != null) {
                    // Acción secundaria: deja la propuesta para después.
                    QuietButton(
                        "Ahora no",
                        onClick = remember(onLater, propuesta) { { onLater(propuesta) } },
                        modifier = Modifier.testTag("inicio-ahora-no")
                    )
                } else {
                    // The chevron below is always shown in this branch. The "Ronda" label appears
                    // only when nextRound is non-null.
                    if (nextRound != null) {
                        Text("Ronda $nextRound", color = muted, style = MaterialTheme.typography.bodyLarge)
                    }
                    Icon(
                        painterResource(R.drawable.ic_chevron_right), null,
                        modifier = Modifier.size(GuardSize.icon),
                        tint = muted
                    )
                }
            }
            // The icon when has no else branch, so this compiles only while its cases cover every
            // Propuesta type, and a new type needs its own icon here. Only this primary action
            // receives enabled.
            if (propuesta != null) {
                // Acción primaria, bajo la cabecera.
                BigAction(
                    label = propuesta.label,
                    icon = when (propuesta) {
                        is Propuesta.MarcarPunto -> R.drawable.ic_location_on
                        is Propuesta.SeguirRonda, is Propuesta.IniciarRonda -> R.drawable.ic_route
                        is Propuesta.TerminarTurno -> R.drawable.ic_logout
                    },
                    onClick = remember(onRun, propuesta) { { onRun(propuesta) } },
                    modifier = Modifier
                        .padding(start = GuardSpace.lg, end = GuardSpace.lg, bottom = GuardSpace.lg)
                        .fillMaxWidth()
                        .testTag("inicio-propuesta"),
                    BigActionStyle.Primary,
                    false,
                    enabled = enabled
                )
            }
        }
    }
}
