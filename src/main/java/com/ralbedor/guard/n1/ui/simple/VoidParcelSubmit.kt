package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.MutableState

import com.ralbedor.guard.n1.parcel.ParcelPendingRow
import com.ralbedor.guard.n1.parcel.ParcelVoidOutcome

/**
 * Anula la encomienda con el motivo ingresado y actualiza el estado del
 * formulario según el resultado.
 */
internal class VoidParcelSubmit(
    private val onVoid: suspend (key: String, reason: String) -> ParcelVoidOutcome,
    private val row: ParcelPendingRow,
    private val onDone: (() -> Unit),
    private val reason: MutableState<String>,
    private val problem: MutableState<String?>,
    private val working: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val reasonText = reason.value
        // Only Voided calls onDone. AlreadyGone and every other outcome set problem instead.
        when (onVoid(row.key, reasonText)) {
            ParcelVoidOutcome.Voided -> onDone()
            ParcelVoidOutcome.AlreadyGone -> problem.value = "Ya no está"
            else -> problem.value = "No se anuló"
        }
        // Reached after every returned outcome, success or failure, so the form leaves its working
        // state either way.
        working.value = false
    }
}
