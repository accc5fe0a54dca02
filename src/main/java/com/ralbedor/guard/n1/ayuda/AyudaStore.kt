package com.ralbedor.guard.n1.ayuda

import com.google.firebase.messaging.Store
import kotlinx.serialization.json.Json

internal class AyudaStore(
    val fetch: () -> Long,
    val keep: Store,
) {
    companion object {
        /**
         * Ignores unknown keys, so JSON carrying extra fields still decodes.
         */
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
