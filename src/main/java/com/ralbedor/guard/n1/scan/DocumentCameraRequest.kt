package com.ralbedor.guard.n1.scan

/**
 * Una petición para abrir la cámara sobre un documento: qué toma se busca, qué hacer
 * con la foto, qué hacer si la cámara falla y qué hacer si se cancela.
 *
 * onWriteByHand, si está, ofrece la salida de escribir el dato a mano.
 *
 * onCode/onText no son dos cámaras, sino lo que se reconoce: si hay onText, se lee el
 * texto; si hay onCode, se busca un código; si no hay ninguno, la foto sirve sola.
 */
data class DocumentCameraRequest(
    val shot: DocumentShot,
    val onPhoto: (ByteArray) -> Unit,
    val onFailure: () -> Unit,
    val onCancel: () -> Unit,
    val onCode: ((String) -> Unit)? = null,
    val onWriteByHand: (() -> Unit)? = null,
    val onText: ((String) -> Unit)? = null,
) {
    // Una cámara lee códigos o texto, no los dos a la vez.
    init {
        // Setting both callbacks throws IllegalArgumentException when the request is built, so a
        // request never asks the camera to read codes and text together.
        require(onCode == null || onText == null) { "La cámara lee códigos o texto, no los dos" }
    }
}
