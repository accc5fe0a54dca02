/*
 * Private composables that each read the single forPlate flag and show one of two Spanish texts,
 * or one of two icons with its description. A true flag always picks the first option and false
 * the second. Nothing is kept between calls, so each recomposition shows the text for the current
 * flag.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import cl.safedipro.guardia.R

@Composable
private fun photoHint(forPlate: Boolean) {
    Text(if (forPlate) "Foto de patente" else "Leer cédula")
}

@Composable
private fun dictationIcon(forPlate: Boolean) {
    // While dictation runs the button offers to stop it; otherwise it offers to start.
    Icon(
        painterResource(if (forPlate) R.drawable.ic_stop else R.drawable.ic_mic),
        contentDescription = if (forPlate) "Terminar dictado" else "Dictar con la voz",
    )
}

@Composable
private fun reasonLabel(forPlate: Boolean) {
    Text(if (forPlate) "¿Qué hiciste?" else "Motivo")
}

@Composable
private fun documentLabel(forPlate: Boolean) {
    // A true flag asks for a RUT; false asks for a general document number.
    Text(if (forPlate) "RUT" else "Número de documento")
}

@Composable
private fun cameraNotice(forPlate: Boolean) {
    // Only the false text points the guard to the «Leer la cédula con Google» fallback; both texts
    // say the picture is not kept.
    Text(
        if (forPlate)
            "La cámara se usa solo para tomar la foto de la patente y leerla en el teléfono." +
                " La imagen no sale del teléfono ni se guarda."
        else
            "La cámara se usa para tomar la foto de la cédula y leerla en el teléfono." +
                " Si no lo logra, puedes tocar «Leer la cédula con Google»." +
                " La foto no se guarda.",
    )
}
