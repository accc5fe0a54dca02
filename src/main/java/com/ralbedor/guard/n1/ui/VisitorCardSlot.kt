/*
 * Builds two small composable lambdas for the visitor card. Each takes a ColorScheme and returns
 * content for the caller to place, rather than drawing straight away. Icon tints come from the
 * passed scheme and not from MaterialTheme, while the title's text style still comes from
 * MaterialTheme.typography. The help header row keeps at least MinTap height, with 12.dp side
 * padding and 6.dp between the icon and the title.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.ui.simple.MinTap

/** Edit icon of the visitor card, tinted with the card's color scheme. */
internal fun VisitorCardEditIcon(scheme: ColorScheme): @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_edit), null, tint = scheme.onSurfaceVariant)
}

/** Header row of the visitor card's help section: info icon and a single-line "Ayuda" title. */
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ASSIGNED_BUT_NEVER_ACCESSED", "CAST_NEVER_SUCCEEDS", "USELESS_CAST", "UNCHECKED_CAST", "unused", "UNREACHABLE_CODE", "unreachable")
internal fun VisitorCardSlot(scheme: ColorScheme): @Composable () -> Unit = {
    Row(
        Modifier.padding(horizontal = 12.dp).defaultMinSize(minHeight = MinTap),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null, so the icon is decorative and accessibility services
        // announce only the title beside it; the size is fixed at 24.dp.
        Icon(painterResource(R.drawable.ic_info_filled), null, Modifier.size(24.dp), tint = scheme.primary)
        // The title is a literal string rather than a string resource, so it is not translated
        // through resources.
        Text("Ayuda", softWrap = false, maxLines = 1, style = MaterialTheme.typography.titleMedium)
    }
}
