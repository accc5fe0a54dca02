/*
 * Supplies text and icon slots for a household search card. Its field searches by plate, name, RUT
 * or unit, and a camera option reads a license plate from a photo.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R

internal val householdSearchLambda: @Composable () -> Unit = {
    Text("Buscar con foto de patente")
}

/**
 * The text tells the user that the photo is only read on the phone, and is neither sent off it nor
 * stored.
 */
internal val householdSearchCameraTextLambda: @Composable () -> Unit = {
    Text("La cámara se usa solo para tomar la foto de la patente y leerla en el teléfono. La imagen no sale del teléfono ni se guarda.")
}

internal val householdSearchHintLambda: @Composable () -> Unit = {
    Text("Buscar por patente, nombre, RUT o depto")
}

/**
 * This icon and the camera icon pass a null content description, so accessibility services treat
 * them as decorative.
 */
internal val householdSearchIconLambda: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_search), contentDescription = null)
}

internal val householdSearchPhotoIconLambda: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_photo_camera), contentDescription = null)
}
