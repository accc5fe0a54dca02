/*
 * Defines a slot composable that emits no UI when invoked.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composable

internal val sosEverywhereLambda: @Composable () -> Unit = {
}
