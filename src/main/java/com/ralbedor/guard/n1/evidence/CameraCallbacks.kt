package com.ralbedor.guard.n1.evidence

/** What the camera chrome's controls do. */
internal data class CameraCallbacks(
    val onShoot: () -> Unit,
    val onCancel: () -> Unit,
    val onCycleFlash: () -> Unit,
    val onToggleTorch: () -> Unit,
    val onWriteByHand: () -> Unit,
)
