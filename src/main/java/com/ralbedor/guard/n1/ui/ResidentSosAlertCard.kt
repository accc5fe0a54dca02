/*
 * Defines an attach slot composable that emits no UI when invoked.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composable

internal val residentSosAttachLambda: @Composable () -> Unit = {
}
