package com.ralbedor.guard.n1.ui.simple

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSosType
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.GuardType
import com.ralbedor.guard.n1.ui.LocalGuardStatus

// El lado mínimo de un objetivo táctil.
val MinTap = GuardSize.touch

@Composable
fun ActionBadge(
    text: String,
    style: BigActionStyle,
    modifier: Modifier,
) {
    val guard = LocalGuardStatus.current

    // En el botón relleno de acento el punto se invierte, como en cualquier marca: el fondo
    // oscuro, el dígito claro. Donde no hay relleno, el acento a secas.
    val filled = style == BigActionStyle.Primary || style == BigActionStyle.Danger
    val badgeContainer = if (filled) guard.onAccent else guard.accent
    val badgeContent = if (filled) guard.accent else guard.onAccent

    Surface(
        shape = CircleShape,
        color = badgeContainer,
        contentColor = badgeContent,
        modifier = modifier,
    ) {
        Text(
            text = text,
            style = GuardType.unit,
            modifier = Modifier.padding(horizontal = GuardSpace.sm, vertical = GuardSpace.xs),
        )
    }
}

/**
 * El botón grande de la pantalla: icono y etiqueta sobre una superficie pulsable.
 *
 * @param iconAbove `true` pone el icono arriba y la etiqueta debajo.
 *   `false` pone el icono delante del texto, en fila.
 * @param badge texto opcional que se cuelga arriba a la derecha. Solo informa, no se pulsa.
 * @param enabled si es `false`, el botón no responde y sus colores bajan a 0.38 de opacidad.
 * @param minSize el alto mínimo. No puede bajar de [GuardSize.touch].
 * @param maxWords cuántas palabras admite la etiqueta como mucho. Por defecto 2.
 */
@Composable
fun BigAction(
    label: String,
    @DrawableRes icon: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: BigActionStyle = BigActionStyle.Normal,
    iconAbove: Boolean = true,
    badge: String? = null,
    enabled: Boolean = true,
    minSize: Dp = GuardSize.touch,
    maxWords: Int = 2,
) {
    // La regla que valida la etiqueta y el tamaño; se rehace solo cuando cambian sus datos.
    val rule =
        remember(label, maxWords, minSize) {
            {
                // With maxWords below 1, the range 1..maxWords is empty.
                requireWords(label, 1..maxWords, "La etiqueta")
                // Even when a caller passes minSize, the height can never drop below the touch
                // target.
                require(minSize >= GuardSize.touch) { "Un botón mide al menos ${GuardSize.touch}" }
            }
        }
    copyRule(rule)

    val guard = LocalGuardStatus.current
    val palette = MaterialTheme.colorScheme

    val danger = style == BigActionStyle.Danger
    val colors =
        when (style) {
            BigActionStyle.Primary ->
                ActionColors(
                    container = guard.accent,
                    content = guard.onAccent,
                    icon = guard.onAccent,
                    edge = null,
                )
            BigActionStyle.Normal ->
                ActionColors(
                    container = palette.surfaceContainer,
                    content = palette.onSurface,
                    icon = palette.onSurfaceVariant,
                    edge = palette.outlineVariant,
                )
            BigActionStyle.Outline ->
                ActionColors(
                    container = Color.Transparent,
                    content = palette.onSurface,
                    icon = palette.onSurfaceVariant,
                    edge = palette.outlineVariant,
                )
            BigActionStyle.Danger ->
                ActionColors(
                    container = guard.sos,
                    content = guard.onSos,
                    icon = guard.onSos,
                    edge = null,
                )
        }

    val alpha = if (enabled) 1f else 0.38f
    // Alpha is multiplied, not replaced, so a colour that is already see-through stays
    // proportionally fainter: the Outline style's Transparent container stays at 0, and a 0.5 colour
    // drops to 0.19 when disabled.
    val container = colors.container.copy(alpha = colors.container.alpha * alpha)
    val content = colors.content.copy(alpha = colors.content.alpha * alpha)
    // Filled styles have a null edge, so they get no border. Only Normal and Outline are outlined.
    val stroke = colors.edge?.let { BorderStroke(GuardSize.hairline, it.copy(alpha = it.alpha * alpha)) }

    val shape = MaterialTheme.shapes.large
    val labelStyle =
        when {
            // Danger gets its own larger type, and the largest size is used when the icon sits
            // above the label.
            danger && iconAbove -> GuardSosType.actionLarge
            danger -> GuardSosType.action
            else -> MaterialTheme.typography.titleMedium
        }
    val iconSize =
        when {
            danger -> if (iconAbove) GuardSize.iconLarge else GuardSize.iconAction
            iconAbove -> GuardSize.iconAction
            else -> GuardSize.icon
        }
    // The icon tint fades by the same factor as the text, so a disabled button dims evenly.
    val iconTint = colors.icon.copy(alpha = colors.icon.alpha * alpha)

    Surface(
        onClick,
        modifier
            .sizeIn(minWidth = GuardSize.touch, minHeight = minSize)
            .semantics { role = Role.Button },
        enabled = enabled,
        shape = shape,
        color = container,
        contentColor = content,
        border = stroke,
    ) {
        Box {
            // The icon and label are built once, so the column and row layouts show identical
            // content.
            val glyph: @Composable () -> Unit = {
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = iconTint,
                )
            }
            val text: @Composable () -> Unit = {
                Column(
                    horizontalAlignment = if (iconAbove) Alignment.CenterHorizontally else Alignment.Start,
                ) {
                    Text(label, textAlign = TextAlign.Center, style = labelStyle)
                }
            }
            if (iconAbove) {
                Column(
                    Modifier.align(Alignment.Center).padding(GuardSpace.md),
                    verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    glyph()
                    text()
                }
            } else {
                // The row takes wider side padding than the column because the icon and text sit
                // side by side.
                Row(
                    Modifier.align(Alignment.Center).padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md),
                    horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    glyph()
                    text()
                }
            }
            // The badge is the last child of the Box, so it is drawn over the icon and label
            // rather than under them.
            badge?.let {
                ActionBadge(it, style, Modifier.align(Alignment.TopEnd).padding(GuardSpace.sm))
            }
        }
    }
}
