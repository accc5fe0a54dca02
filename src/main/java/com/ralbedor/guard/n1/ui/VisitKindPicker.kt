package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralbedor.guard.n1.porter.VisitKind

// The visit-type picker: a squarish "meson" segmented control with a bordered selection,
// drawn by MesonSegmented.

/** Choices shown in the picker, in display order: the four common intents (plus Other). */
val ENTRY_CHOICES: List<VisitKind> =
    listOf(VisitKind.Visit, VisitKind.Service, VisitKind.Tenant, VisitKind.Other)

/** Segmented control over (key, label) pairs. The selected segment gets the surface fill and an
 *  outline border; each segment is tagged `tagPrefix + key`. Pure: the caller owns the selected key. */
@Composable
fun MesonSegmented(
    options: List<Pair<String, String>>,
    selectedKey: String,
    onSelect: (String) -> Unit,
    tagPrefix: String,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.medium
    Row(
        modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(cs.surfaceVariant)
            .padding(GuardSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.xs),
    ) {
        for ((key, label) in options) {
            // Selection is plain string equality, so a selectedWire that matches no key leaves
            // every segment unselected. Duplicate keys would select several segments at once and
            // repeat a test tag.
            val selected = selectedKey == key
            // Clip comes before background so the fill follows the rounded shape. Selectable comes
            // before the inner padding, so taps on the padding also select. Every segment has
            // weight 1f, so all segments get the same width whatever their label length.
            Column(
                Modifier
                    .weight(1f)
                    .heightIn(min = GuardSize.touch)
                    .clip(shape)
                    .background(if (selected) cs.surface else cs.surfaceVariant)
                    .then(
                        if (selected) Modifier.border(BorderStroke(GuardSize.hairline, cs.outlineVariant), shape)
                        else Modifier
                    )
                    .selectable(selected = selected, role = Role.RadioButton, onClick = { onSelect(key) })
                    .padding(horizontal = 2.dp, vertical = GuardSpace.xs)
                    .testTag(tagPrefix + key),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // With softWrap off and one line, a label too long for its share of the row is cut
                // off rather than wrapped.
                Text(
                    label,
                    color = if (selected) cs.onSurface else cs.onSurfaceVariant,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/** Segmented visit-type picker — the four common labels with a bordered selection (see
 *  [MesonSegmented]). "Servicio" reads "Delivery" here and Other reads "Arriendo". Pure: the
 *  caller owns the selected wire id. */
@Composable
fun VisitKindPicker(
    selectedWire: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val choices = ENTRY_CHOICES.map { k ->
        val label = when (k) {
            VisitKind.Service -> "Delivery"
            VisitKind.Other -> "Arriendo"
            else -> k.label
        }
        // The wire id is the key, so onSelect returns the wire id and the test tag becomes "tipo-"
        // + wire.
        k.wire to label
    }
    MesonSegmented(choices, selectedWire, onSelect, tagPrefix = "tipo-", modifier = modifier)
}

/** A primaryContainer fill and a primary unfocused border for auto-filled fields, so the guard
 *  sees which fields were prefilled and which take their own input. */
@Composable
fun autoFieldColors(highlighted: Boolean): TextFieldColors {
    val cs = MaterialTheme.colorScheme
    // When not highlighted, the field uses the default colors.
    return if (highlighted) OutlinedTextFieldDefaults.colors(
        focusedContainerColor = cs.primaryContainer,
        unfocusedContainerColor = cs.primaryContainer,
        unfocusedBorderColor = cs.primary,
    ) else OutlinedTextFieldDefaults.colors()
}
