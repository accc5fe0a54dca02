/*
 * Clears the saved label whenever the parcel state reports a form error, and otherwise leaves it
 * as it is.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.MutableState

import com.ralbedor.guard.n1.parcel.ParcelUiState

internal suspend fun clearSavedLabelOnError(parcels: ParcelUiState, savedLabel: MutableState<String?>) {
        if (parcels.formError != null) { savedLabel.value = null }
    }
