/*
 * Supplies the title and body text slots for a dialog asking to let a resident SOS appear over the
 * lock screen while on duty.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val fullScreenSosLambda: @Composable () -> Unit = {
    Text("SOS sobre la pantalla de bloqueo")
}

/**
 * The body says the alert still sounds and shows at the top if the permission stays off.
 */
internal val fullScreenCameraTextLambda: @Composable () -> Unit = {
    Text("Mientras estás en servicio, un SOS de un residente puede mostrarse sobre la pantalla de bloqueo. El teléfono todavía no lo permite. Si no lo activas, el aviso igual suena y se muestra arriba.")
}
