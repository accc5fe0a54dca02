/*
 * Bundles three callbacks: request takes a string, check and askEarly take nothing.
 */
package com.ralbedor.guard.n1.ui

data class OverrideActions(
    val request: (String) -> Unit,
    val check: () -> Unit,
    val askEarly: () -> Unit,
)
