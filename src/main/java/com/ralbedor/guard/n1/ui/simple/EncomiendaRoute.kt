package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.RutDots
import com.ralbedor.guard.n1.ui.rememberRutTyping

// A leading unit word ("departamento", "depto", "dpto"), an optional dot and the
// whitespace after it.
val UNIT_WORD_PREFIX = Regex("^(departamento|depto|dpto)\\.?\\s+", RegexOption.IGNORE_CASE)

/**
 * A selectable key with an optional leading icon. Selection is drawn as a thicker border in the
 * primary colour.
 */
@Composable
fun ChoiceKey(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    icon: Int? = null,
    iconDescription: String? = null,
) {
    copyRule({ label })
    val main = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        // The touch size is a floor, not a fixed height.
        modifier = modifier
            .heightIn(min = GuardSize.touch)
            .semantics {
                // Selection is exposed to accessibility here because the only visual cue is the
                // border.
                this.selected = selected
                // The Icon below passes a null description, so the description is carried by the
                // whole key. It is set only when an icon is actually drawn and a description was
                // given; otherwise the label text alone describes the key.
                if (icon != null && iconDescription != null) contentDescription = iconDescription
            },
        shape = MaterialTheme.shapes.small,
        color = main.surfaceContainer,
        contentColor = main.onSurface,
        border = BorderStroke(
            if (selected) GuardSize.stroke else GuardSize.hairline,
            if (selected) main.primary else main.outlineVariant,
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = GuardSpace.sm),
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Icon(
                    painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(GuardSize.iconSmall),
                    tint = main.primary,
                )
            }
            Text(label, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * A collector option. [regular] marks the saved collector's chip, drawn in the
 * agent colours; [selected] marks the chip matching the typed name.
 */
@Composable
fun CollectorChip(
    label: String,
    regular: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val main = MaterialTheme.colorScheme
    val status = LocalGuardStatus.current
    // A regular chip gets the agent border and background; any other chip uses the neutral surface
    // colours.
    val tint = if (regular) status.agentLine else main.outlineVariant
    Surface(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = GuardSize.touch)
            .semantics { this.selected = selected },
        shape = MaterialTheme.shapes.small,
        color = if (regular) status.agentBg else main.surfaceContainer,
        contentColor = main.onSurface,
        border = BorderStroke(GuardSize.hairline, tint),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = GuardSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = MaterialTheme.typography.labelLarge)
            // The check mark uses the agent colour even on a non-regular chip; in this picker only
            // the regular chip can be selected.
            if (selected) {
                Spacer(Modifier.width(GuardSpace.sm))
                Icon(
                    painterResource(R.drawable.ic_check_circle),
                    contentDescription = null,
                    modifier = Modifier.size(GuardSize.iconSmall),
                    tint = status.agentLine,
                )
            }
        }
    }
}

/**
 * The person collecting the parcel: RUT, name (with a shortcut chip for the
 * regular collector, if any) and an observation field.
 */
@Composable
fun CollectorPicker(
    collectorName: String,
    regular: String?,
    onCollectorChange: (String) -> Unit,
    rutText: String,
    onRutChange: (String) -> Unit,
    rutBlocked: Boolean,
    observation: String,
    onObservationChange: (String) -> Unit,
) {
    // Remembered so the same requester survives recomposition; "Otra persona" can request focus
    // only while it is attached to the name field.
    val nameFocus = remember { FocusRequester() }
    copyRule({ "Quién retira" })
    Text("Quién retira", style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = GuardSpace.sm).semantics { heading() })
    // Only a non-blank RUT that fails to parse is flagged.
    val rutInvalid = rutText.isNotBlank() && Rut.parse(rutText) == null
    val typing = rememberRutTyping()
    // What is shown and what is reported upward both pass through the typing helper, so the
    // caller's rutText is whatever accept returns, not the raw keystrokes.
    OutlinedTextField(
        value = typing.shown(rutText, true),
        onValueChange = { onRutChange(typing.accept(it)) },
        modifier = Modifier.fillMaxWidth().testTag("encomienda-rut"),
        textStyle = MaterialTheme.typography.headlineSmall,
        label = { Text("RUT del retiro") },
        isError = rutInvalid,
        visualTransformation = RutDots,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
        singleLine = true,
        shape = MaterialTheme.shapes.small,
    )
    // Shown independently of the RUT format check, so a RUT can be both valid and blocked.
    if (rutBlocked) {
        Text("Persona bloqueada", style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.error)
    }
    OutlinedTextField(
        value = collectorName,
        onValueChange = onCollectorChange,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(nameFocus)
            .testTag("encomienda-nombre"),
        textStyle = MaterialTheme.typography.headlineSmall,
        label = { Text("Nombre") },
        singleLine = true,
        shape = MaterialTheme.shapes.small,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The shortcut chip appears only when a regular collector exists. It counts as selected
        // when the trimmed typed name equals it exactly, so "Ana " matches "Ana" but "ana" does
        // not.
        regular?.let { name ->
            CollectorChip(
                label = name,
                regular = true,
                selected = collectorName.trim() == name,
                onClick = { onCollectorChange(name) },
                modifier = Modifier.weight(1f, fill = false),
            )
        }
        // Clears the name and moves focus to the name field.
        CollectorChip(
            label = "Otra persona",
            regular = false,
            selected = false,
            onClick = { onCollectorChange(""); nameFocus.requestFocus() },
        )
    }
    OutlinedTextField(
        value = observation,
        onValueChange = onObservationChange,
        modifier = Modifier.fillMaxWidth().testTag("encomienda-observacion"),
        label = { Text("Nota para el residente (opcional)") },
        singleLine = true,
        shape = MaterialTheme.shapes.small,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(R.drawable.ic_schedule), contentDescription = null,
            modifier = Modifier.size(GuardSize.iconSmall),
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("En el teléfono", style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
