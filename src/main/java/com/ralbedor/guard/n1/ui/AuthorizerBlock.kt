/*
 * Supplies a slot composable showing the Spanish label for who authorizes.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val authorizerBlockLambda: @Composable () -> Unit = {
    Text("Quién autoriza")
}
