package com.ralbedor.guard.n1.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralbedor.guard.n1.porter.Authorizer
import com.ralbedor.guard.n1.porter.DocLine

/** Who authorized the visitor, as its parts joined by " · "; [strong] sets it in the stronger type. */
@Composable
fun AuthorizerText(authorizer: Authorizer, strong: Boolean, modifier: Modifier = Modifier) {
    val parts = authorizer.parts(titleCase = true)
    if (parts.isEmpty()) return
    Text(
        "Autorizó " + parts.joinToString(" · ") { it.text },
        modifier = modifier,
        style = if (strong) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium,
        color = if (parts.any { it.missing }) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** A document line; a missing number shows in the error colour. */
@Composable
fun DocLineText(line: DocLine, modifier: Modifier = Modifier) {
    Text(
        line.text,
        modifier = modifier,
        style = MaterialTheme.typography.bodyLarge,
        color = if (line.missing) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
