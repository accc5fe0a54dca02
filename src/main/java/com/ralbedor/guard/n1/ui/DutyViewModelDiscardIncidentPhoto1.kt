/*
 * Deletes the captured photo's file through a PhotoStore built on the application context. Any
 * exception is caught and dropped, so a failed delete returns normally.
 */
package com.ralbedor.guard.n1.ui

import android.app.Application
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.evidence.PhotoStore

class DutyViewModelDiscardIncidentPhoto1(
    private val model: DutyViewModel,
    private val photo: CapturedPhoto,
) {
    suspend fun invoke() {
        runCatching { PhotoStore(model.getApplication<Application>()).delete(photo.path) }
    }
}
