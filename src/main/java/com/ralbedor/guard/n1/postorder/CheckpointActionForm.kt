package com.ralbedor.guard.n1.postorder

import com.ralbedor.guard.n1.evidence.CapturedPhoto

/**
 * Estado de formulario para registrar la verificación de un checkpoint.
 */
data class CheckpointActionForm(
    val checkpointId: String,
    val checkpointName: String,
    val items: List<ChecklistAnswer>,
    val photo: CapturedPhoto?,
)
