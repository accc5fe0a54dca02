package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.ralbedor.guard.n1.porter.DestinationArea
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.ui.simple.BlockedChips

/** The entry's unit as a field: [unitText] says which; a tap opens the unit picker. */
@Composable
internal fun UnitField(unitText: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().heightIn(min = GuardSize.touch).testTag("depto-campo"),
    ) { Text(unitText) }
}

/** What the unit field shows: the chosen unit's label, the area of a visit to no unit, or the ask. */
internal fun unitFieldText(unitId: String, destArea: String?, units: List<SiteUnit>): String =
    units.firstOrNull { it.id == unitId }?.label
        ?: destArea?.let { DestinationArea.fromWire(it)?.label ?: it }
        ?: "Elegir depto"

/** How many are on the blocked list and when it was read. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BlockedListLine(state: PorteriaUiState) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) { BlockedChips(state) }
}
