package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

@OptIn(ExperimentalFoundationApi::class)
suspend fun PorteriaPanelUnitPickerEffect(query: MutableState<String>, visible: BringIntoViewRequester): Unit {
    // A blank query skips both the frame wait and the scroll.
    if (query.value.isBlank()) return

    // Espera un frame para que el selector ya esté medido antes de traerlo a la vista.
    withFrameNanos { }

    // Exceptions from bringIntoView are caught, so the effect does not throw.
    runCatching { visible.bringIntoView(null) }
}
