package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R

/** Icono ic_check de RUT válido, teñido con el color de acento. */
@Composable
internal fun RutVerifiedIcon(accent: Color) {
    // The content description gives screen readers the check's meaning, since the icon has no text
    // label.
    Icon(painter = painterResource(R.drawable.ic_check), contentDescription = "RUT válido", tint = accent)
}
