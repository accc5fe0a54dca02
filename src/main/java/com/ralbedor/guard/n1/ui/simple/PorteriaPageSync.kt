package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Reports the current page to [onPage] whenever it changes.
 */
@Composable
internal fun syncPage(
    page: GatePage,
    onPage: (GatePage) -> Unit,
) {
    // Keyed on page, so it fires on first composition and on each change.
    LaunchedEffect(page) { onPage(page) }
}
