/*
 * Lays out a horizontal row of controls for a theme setting. The row is at least one tap target
 * high and centres its children vertically with 8dp gaps. The dark flag only fades the whole row;
 * it does not change the colours.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.ralbedor.guard.n1.ui.simple.MinTap

// A row at least one tap target high, dimmed to 0.38 alpha unless [dark] is set.
@Composable
public fun GuardThemeRow(dark: Boolean, content: @Composable RowScope.() -> Unit) {
    // Alpha is applied to the whole row, so padding and every child fade together. heightIn sets
    // only a minimum height, so taller content still grows the row.
    Row(
        modifier = Modifier.heightIn(min = MinTap)
            .padding(horizontal = 14.dp)
            .alpha(if (dark) 1f else 0.38f),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
