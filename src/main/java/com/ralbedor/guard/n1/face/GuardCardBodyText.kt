/*
 * Shows the guard card's Spanish explanation, in the theme's bodyLarge style, that the phone
 * checks the guard's face before each shift begins.
 */
package com.ralbedor.guard.n1.face

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Texto do GuardCard que explica a verificacao de rosto antes do turno. */
@Composable
fun ColumnScope.GuardCardBodyText() {
    // Because the function extends ColumnScope, it can only be called inside a Column, where this
    // text is laid out.
    Text(
        "Para empezar tu turno, el teléfono revisa que eres tú. " +
            "Guardamos una huella de tu rostro para comparar en cada " +
            "entrada; la foto no se guarda en el servidor. Puedes " +
            "pedirle a tu supervisor que la borre cuando quieras.",
        style = MaterialTheme.typography.bodyLarge,
    )
}
