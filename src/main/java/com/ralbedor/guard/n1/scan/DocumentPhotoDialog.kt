package com.ralbedor.guard.n1.scan

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralbedor.guard.n1.evidence.DocumentCamera

/**
 * Lo que escucha el interior de N1 para abrirse en cámara.
 */
val LocalDocumentCamera = staticCompositionLocalOf<DocumentCameraRequest?> { null }

/**
 * La cámara a pantalla completa dentro de un Dialog. Atrás lo cierra, por eso el
 * onCancel es la salida.
 */
@Composable
fun DocumentPhotoDialog(request: DocumentCameraRequest) {
    // Without usePlatformDefaultWidth = false the dialog keeps the platform's default width and
    // the camera cannot fill the screen.
    Dialog(onDismissRequest = request.onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        DocumentPhotoFrame(request) {
            // El fallo de la cámara se reduce al onFailure de la petición.
            val onCameraFailure: (String) -> Unit = remember(request) { { _: String -> request.onFailure() } }
            // Arguments are positional, so they must stay in DocumentCamera's parameter order;
            // onCode and onText share a type, so swapping them would still compile.
            DocumentCamera(
                request.shot.profile,
                request.onPhoto,
                onCameraFailure,
                request.onCancel,
                request.onCode,
                request.onWriteByHand,
                request.onText,
            )
        }
    }
}

@Composable
fun DocumentPhotoFrame(
    request: DocumentCameraRequest,
    content: @Composable () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        content()
    }
}
