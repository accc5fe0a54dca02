/*
 * Provides four slot composables for a door check-in form: name and reason labels, an error text
 * for an invalid RUT, and a check icon marking a valid RUT.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R

internal val doorCheckinsNameLambda: @Composable () -> Unit = {
    Text("Nombre")
}

/**
 * This icon has a content description, so screen readers announce the valid state. Its tint comes
 * from the theme's primary color.
 */
internal val doorCheckinsCheckIconLambda: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_check), contentDescription = "RUT válido",
        tint = MaterialTheme.colorScheme.primary)
}

internal val doorCheckinsRutErrorLambda: @Composable () -> Unit = {
    Text("El RUT no es válido")
}

internal val doorCheckinsReasonLambda: @Composable () -> Unit = {
    Text("Motivo")
}
