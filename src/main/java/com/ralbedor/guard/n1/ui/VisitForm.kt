/*
 * Supplies the labels, hints, error text and icons that fill a visit form's fields: name, service
 * provider, plate, remarks, rejection reason, department and RUT. Several attach slots emit no UI
 * when invoked, so they can fill a required slot without drawing. Every icon has a null content
 * description, so the text labels identify each field for accessibility.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R

internal val visitFormAttachLambda: @Composable () -> Unit = {
}

internal val visitFormUnnamedLambda: @Composable () -> Unit = {
}

/**
 * Error text shown when the RUT needs checking. It uses the default Text style with no explicit
 * color.
 */
internal val visitFormRutLambda: @Composable () -> Unit = {
    Text("Revisa el RUT")
}

internal val visitFormAttach5Lambda: @Composable () -> Unit = {
}

internal val visitFormAttach6Lambda: @Composable () -> Unit = {
}

internal val visitFormAttach7Lambda: @Composable () -> Unit = {
}

internal val visitFormNameLambda: @Composable () -> Unit = {
    Text("Nombre")
}

internal val visitFormProviderLambda: @Composable () -> Unit = {
    Text("Proveedor de servicio")
}

internal val visitFormPlateLambda: @Composable () -> Unit = {
    Text("Patente")
}

/**
 * Tags a field as optional, in contrast to the required marker on the reason field.
 */
internal val visitFormOptionalLambda: @Composable () -> Unit = {
    Text("Opcional")
}

internal val visitFormCarIconLambda: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_directions_car), contentDescription = null)
}

/**
 * States the accepted plate length: 4 to 10 letters or digits. By that rule a 3-character plate
 * such as ABC fails, while ABCD1234 with 8 characters passes.
 */
internal val visitFormPlateHintLambda: @Composable () -> Unit = {
    Text("La patente debe tener entre 4 y 10 letras o números")
}

internal val visitFormRemarksLambda: @Composable () -> Unit = {
    Text("Observaciones")
}

internal val visitFormAttach10Lambda: @Composable () -> Unit = {
}

/**
 * Label for the reason given when a visit is rejected.
 */
internal val visitFormRejectLambda: @Composable () -> Unit = {
    Text("Motivo del rechazo")
}

internal val visitFormReasonLambda: @Composable () -> Unit = {
    Text("Motivo")
}

/**
 * Marks the reason as required before entry is allowed.
 */
internal val visitFormRequiredLambda: @Composable () -> Unit = {
    Text("Obligatorio para dejar entrar")
}

/**
 * Centers the single letter K in the theme's titleLarge style. It is drawn as a text glyph, where
 * the other icon slots use a drawable.
 */
internal val visitFormKLambda: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Text(text = "K", style = MaterialTheme.typography.titleLarge)
    }
}

internal val visitFormCameraIconLambda: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_photo_camera), contentDescription = null)
}

internal val visitFormDeptoLambda: @Composable () -> Unit = {
    Text("Depto")
}

/**
 * Decorative home icon loaded through painterResource, like the car and camera icons above.
 */
internal val visitFormHomeIconLambda: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_home), contentDescription = null)
}
