/*
 * Supplies label and leading-icon slots for the login form's email and password fields, pairing a
 * person icon and a lock icon with them.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R

internal val loginEmailLambda: @Composable () -> Unit = {
    Text("Correo electrónico")
}

/**
 * Both icons have null content descriptions, so the adjacent text labels identify the fields for
 * accessibility.
 */
internal val loginPersonIconLambda: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_person), contentDescription = null)
}

internal val loginPasswordLambda: @Composable () -> Unit = {
    Text("Contraseña")
}

internal val loginLockIconLambda: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_lock), contentDescription = null)
}
