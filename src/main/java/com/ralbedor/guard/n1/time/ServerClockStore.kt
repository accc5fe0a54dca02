package com.ralbedor.guard.n1.time

import android.content.Context
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Remembers one server time exchange, so a reading can carry an absolute time
 * computed against the same elapsed-realtime clock that measures its age.
 *
 * The anchor is kept in SharedPreferences, so it survives the app being killed.
 */
@Singleton
class ServerClockStore
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
    ) {
        // @Volatile makes the last saved anchor visible to a save running on another thread.
        @Volatile
        private var saved: ServerTimeAnchor? = null

        /**
         * `boot_count` is stored because an anchor belongs to one boot. An anchor
         * equal to the one already saved is not written again.
         */
        fun save(
            anchor: ServerTimeAnchor?,
            bootCount: Int,
        ) {
            // Null anchors are ignored. Skipping an equal anchor avoids a redundant write. After
            // the process restarts, saved starts null, so the first save always writes.
            if (anchor == null || anchor == saved) return
            context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit(commit = false) {
                    putLong(KEY_SERVER_MS, anchor.serverEpochMs)
                    putLong(KEY_ELAPSED_MS, anchor.elapsedRealtimeMs)
                    putInt(KEY_BOOT, bootCount)
                }
            saved = anchor
        }

        private companion object {
            const val PREFS = "server_clock"
            const val KEY_SERVER_MS = "server_ms"
            const val KEY_ELAPSED_MS = "elapsed_ms"
            const val KEY_BOOT = "boot"
        }
    }
