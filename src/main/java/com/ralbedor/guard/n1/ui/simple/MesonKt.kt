/*
 * Small Compose building blocks for a list-style screen: category icon tiles, bordered cards,
 * selectable pill chips with optional count badges, rows with slots, headed sections and a network
 * status pill. Colors come from the MaterialTheme color scheme and from the LocalGuardStatus
 * composition local, so the same composables re-tint when that local changes. MesonRow embeds a
 * CategoryTile at its start, and spacing and sizes come from the GuardSpace and GuardSize tokens.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.colors
import com.ralbedor.guard.n1.ui.scaledAtMost

@Composable
fun CategoryTile(
	categoria: Categoria,
	modifier: Modifier = Modifier,
) {
	// Tile colors are looked up per category from the tile palette of the current status, then the
	// icon and the container and content colors are passed to IconTile.
	val status = LocalGuardStatus.current
	val colors = categoria.tile.get(status.tiles)
	IconTile(categoria.icon, colors.container, colors.content, modifier)
}

@Composable
fun MesonCard(
	items: List<Any?>,
	modifier: Modifier = Modifier,
	content: @Composable (Any?) -> Unit,
) {
	// Each item is handed to the caller's content lambda, so the card has no idea what an item
	// looks like; an empty list still draws the bordered surface with nothing inside.
	val scheme = MaterialTheme.colorScheme
	Surface(
		modifier = modifier.fillMaxWidth(),
		shape = MaterialTheme.shapes.large,
		color = scheme.surfaceContainerLow,
		border = BorderStroke(GuardSize.hairline, scheme.outlineVariant),
	) {
		Column {
			items.forEachIndexed { index, item ->
				if (index > 0) HorizontalDivider(color = scheme.outlineVariant)
				content(item)
			}
		}
	}
}

@Composable
fun MesonChip(
	label: String,
	@DrawableRes icon: Int? = null,
	onClick: () -> Unit,
	modifier: Modifier,
	count: Int? = null,
	selected: Boolean = false,
	mark: (@Composable () -> Unit)? = null,
) {
	val labelText: () -> Unit = remember(label) { { label } }
	copyRule(labelText)
	val scheme = MaterialTheme.colorScheme
	val guardStatusColors = LocalGuardStatus.current
	// A selected chip uses accent for both border and fill, so the border blends into the fill; an
	// unselected one shows an outlineVariant border around a surfaceContainerLow fill.
	val outlineColor = when {
		selected -> guardStatusColors.accent
		else -> scheme.outlineVariant
	}
	Surface(
		onClick = onClick,
		modifier = modifier
			.heightIn(min = GuardSize.touch)
			.semantics { this.selected = selected },
		shape = CircleShape,
		color = when {
			selected -> guardStatusColors.accent
			else -> scheme.surfaceContainerLow
		},
		contentColor = when {
			selected -> guardStatusColors.onAccent
			else -> scheme.onSurface
		},
		tonalElevation = 0.dp,
		border = BorderStroke(GuardSize.stroke, outlineColor),
	) {
		Row(
			modifier = Modifier
				.padding(horizontal = GuardSpace.lg),
			verticalAlignment = Alignment.CenterVertically,
			horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
		) {
			// The icon has a null content description because the label text already says what the
			// chip is.
			if (icon != null) {
				Icon(
					painter = painterResource(icon),
					contentDescription = null,
					modifier = Modifier.size(GuardSize.icon),
				)
			}
			Text(label, maxLines = 1, style = MaterialTheme.typography.labelLarge)
			// The optional mark slot sits between the label and the count badge.
			mark?.invoke()
			if (count != null) {
				// When selected, the badge fill equals the chip fill, so only the onAccent count
				// text stands out; a null count hides the badge, while zero still shows "0".
				val badgeColor = when {
					selected -> guardStatusColors.accent
					else -> scheme.primaryContainer
				}
				Box(
					modifier = Modifier
						.sizeIn(minWidth = GuardSpace.xl)
						.clip(CircleShape)
						.background(badgeColor)
						.padding(horizontal = GuardSpace.sm),
					contentAlignment = Alignment.Center,
				) {
					Text(
						text = count.toString(),
						color = when {
							selected -> guardStatusColors.onAccent
							else -> scheme.onPrimaryContainer
						},
						style = MaterialTheme.typography.labelMedium,
					)
				}
			}
		}
	}
}

@Composable
fun MesonRow(
	categoria: Categoria,
	title: String,
	subtitle: String?,
	modifier: Modifier = Modifier,
	onClick: (() -> Unit)? = null,
	leading: (@Composable ColumnScope.() -> Unit)? = null,
	trailing: (@Composable RowScope.() -> Unit)? = null,
	action: (@Composable ColumnScope.() -> Unit)? = null,
) {
	val touch = GuardSize.touch
	val rowModifier = modifier
		.fillMaxWidth()
		.heightIn(min = touch + GuardSpace.sm)
		.then(when (onClick) {
			null -> Modifier
			else -> Modifier.clickable(role = Role.Button, onClick = onClick)
		})
		.padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md)
	Column(
		modifier = rowModifier,
		verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
		horizontalAlignment = Alignment.Start,
	) {
		Row(
			verticalAlignment = Alignment.CenterVertically,
			horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
		) {
			CategoryTile(categoria)
			Column(
				modifier = Modifier.weight(1f, true),
				verticalArrangement = Arrangement.spacedBy(GuardSpace.xs),
				horizontalAlignment = Alignment.Start,
			) {
				Text(
					text = title,
					overflow = TextOverflow.Ellipsis,
					maxLines = 1,
					style = MaterialTheme.typography.titleSmall,
				)
				if (subtitle != null) Text(
					text = subtitle,
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					style = MaterialTheme.typography.bodyMedium,
				)
				// Leading content is drawn inside the text column, below the subtitle, with that
				// column as its receiver.
				leading?.invoke(this)
			}
			trailing?.invoke(this)
		}
		// The action column only exists when action is set and is indented by the md space plus
		// the iconButton size.
		if (action != null) Column(
			modifier = Modifier.padding(start = GuardSpace.md + GuardSize.iconButton),
			verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
			horizontalAlignment = Alignment.Start,
		) {
			action()
		}
	}
}

@Composable
fun MesonSection(
	title: String,
	modifier: Modifier = Modifier,
	content: @Composable ColumnScope.() -> Unit,
) {
	Column(
		modifier = modifier.fillMaxWidth(),
		verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
		horizontalAlignment = Alignment.Start,
	) {
		Text(
			text = title,
			modifier = Modifier.semantics { heading() },
			color = MaterialTheme.colorScheme.onSurfaceVariant,
			style = MaterialTheme.typography.labelLarge,
		)
		content()
	}
}

@Composable
fun NetPill(
	state: NetState,
	modifier: Modifier = Modifier,
	maxFontScale: Float,
) {
	val colors = state.tone.colors()
	Row(
		modifier = modifier
			.clip(CircleShape)
			.background(colors.container)
			.padding(horizontal = GuardSpace.md, vertical = GuardSpace.sm)
			.semantics(mergeDescendants = true) { contentDescription = state.spoken }
			.testTag("meson-net"),
		verticalAlignment = Alignment.CenterVertically,
		horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
	) {
		// A small round dot in the tone's content color marks the state next to the text.
		Box(
			modifier = Modifier
				.size(GuardSpace.sm)
				.clip(CircleShape)
				.background(colors.content),
		)
		Text(
			state.words,
			color = colors.onContainer,
			maxLines = 1,
			style = MaterialTheme.typography.labelMedium
				.scaledAtMost(maxFontScale),
		)
	}
}
