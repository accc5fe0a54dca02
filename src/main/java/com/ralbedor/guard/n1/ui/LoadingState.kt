/*
 * Shows a centred row with a small spinner and a line saying what is loading. The row merges its
 * children and is a polite live region, so a screen reader reads the text once when it appears.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

/** A spinner with what is being loaded, centred; read out once as its text. */
@Composable
fun LoadingState(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = GuardSpace.lg)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is the 24 dp icon size, and its stroke is twice the hairline, which comes to
        // 2 dp.
        CircularProgressIndicator(modifier = Modifier.size(GuardSize.icon), strokeWidth = GuardSize.hairline * 2)
        // The muted onSurfaceVariant colour marks this as status text rather than content.
        Text(text, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
