package com.ralbedor.guard.n1.ui

/**
 * The shifts-refresh affordance, bundled: whether a fetch is running, whether the
 * control may be used, and what a click does.
 */
data class ShiftsRefresh(
    val loading: Boolean,
    val enabled: Boolean,
    val onClick: () -> Unit,
)
