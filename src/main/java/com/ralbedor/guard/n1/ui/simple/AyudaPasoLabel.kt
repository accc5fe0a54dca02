/*
 * Shows a step number as plain label text, padded GuardSpace.sm on the sides and 2 dp above and
 * below, without the circle or merged description that AyudaPaso adds.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralbedor.guard.n1.ui.GuardSpace

@Composable
internal fun AyudaPasoLabel(number: Int) {
  Text(
    text = "$number",
    style = MaterialTheme.typography.labelLarge,
    modifier = Modifier.padding(horizontal = GuardSpace.sm, vertical = 2.dp),
  )
}
