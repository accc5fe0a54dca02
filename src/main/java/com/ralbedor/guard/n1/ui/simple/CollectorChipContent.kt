/*
 * Lays out the inside of one collector chip as a single row: an optional leading mark, then the
 * label on one line, cut with an ellipsis when it is too long.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.GuardStatusColors
import com.ralbedor.guard.n1.ui.PreparedSpark

/**
 * Only suggestions get a leading mark: a picked suggestion shows a check tinted with the status
 * agent color, and an unpicked one shows the prepared spark. Plain chips show just the text.
 */
@Composable
internal fun CollectorChipContent(suggestion: Boolean, picked: Boolean, status: GuardStatusColors, label: String) {
    // The row is at least the touch size tall whether or not a leading mark is shown.
    Row(Modifier.heightIn(min = GuardSize.touch).padding(horizontal = GuardSpace.lg), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) { if (suggestion && picked) Icon(painterResource(R.drawable.ic_check), null, modifier = Modifier.size(GuardSize.icon), tint = status.agent) else if (suggestion) PreparedSpark(); Text(label, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleMedium) }
}
