package com.ralbedor.guard.n1.ayuda

import android.content.SharedPreferences
import com.ralbedor.guard.n1.api.ApiResult
import kotlinx.serialization.json.Json

/**
 * The round's help sheet: [fetch] asks the server for the help of a role and module, and [keep]
 * holds the last copy that came back.
 */
class AyudaStore(
    val fetch: (rol: String, modulo: String) -> ApiResult<*>,
    val keep: AyudaKeep,
) {
    companion object {
        /**
         * Ignores unknown keys, so JSON carrying extra fields still decodes.
         */
        val JSON = Json { ignoreUnknownKeys = true }
    }
}

/** The preferences file that keeps the saved help copy. */
class AyudaKeep(val store: SharedPreferences)
