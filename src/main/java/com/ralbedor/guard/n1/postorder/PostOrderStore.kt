/*
 * Persists one serialized SavedPostOrder per guard and site in private shared preferences and
 * reads it back leniently: a blank site, a missing entry or undecodable JSON all yield null.
 */
package com.ralbedor.guard.n1.postorder

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class PostOrderStore(context: Application) {

    private val prefs =
        context.applicationContext.getSharedPreferences(PreferencesKey, Context.MODE_PRIVATE)

    fun read(guardId: String?, siteId: String): SavedPostOrder? {
        if (siteId.isBlank()) return null
        val raw = prefs.getString(preferenceKey(guardId, siteId), null) ?: return null
        // Decoding failures are swallowed, so corrupt stored data reads as absent.
        return runCatching { json.decodeFromString<SavedPostOrder>(raw) }.getOrNull()
    }

    fun save(guardId: String?, order: SavedPostOrder) {
        if (order.siteId.isBlank()) return
        prefs.edit {
            putString(
                preferenceKey(guardId, order.siteId),
                json.encodeToString(order)
            )
        }
    }

    companion object {
        private const val PreferencesKey = "post_order_state"

        private val json = Json {
            // Extra fields in stored JSON are ignored, and default-valued fields are still written
            // out.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        private fun preferenceKey(guardId: String?, siteId: String): String {
            // A null guardId becomes the literal text null, so a null guard and site A give the
            // key null::A.
            return "$guardId::$siteId"
        }
    }
}
