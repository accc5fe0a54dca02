package com.ralbedor.guard.n1.sync

import android.content.Context

/**
 * App-update detection. Compares this build's version ("0.9.4") against the server "minimum
 * supported version" string stored in the "scg_app_update" preferences. An installed build is a
 * lower version iff its base is smaller, or the bases match and its -nCode is smaller.
 */
object AppUpdate {
    /** True when the stored server minimum is strictly newer than this build. */
    fun required(context: Context): Boolean {
        val min = context.getSharedPreferences("scg_app_update", Context.MODE_PRIVATE)
            .getString("min_app_version", null)
        val current = parts("0.9.4") ?: return false
        // A missing or unparseable stored value means no update is required.
        val minimum = min?.let { parts(it) } ?: return false
        for (index in current.indices) {
            // The first differing field decides, e.g. [0,9,4,0] against [0,9,4,2] is older.
            if (current[index] != minimum[index]) return current[index] < minimum[index]
        }
        return false
    }

    /**
     * Parse "<base>-n<code>" or a bare "<maj>.<min>.<patch>" into [major, minor, patch, code];
     * code is 0 for the bare form. Surrounding whitespace is ignored; null if not parseable.
     */
    internal fun parts(version: String): List<Int>? {
        val match = Regex("""^(\d+)\.(\d+)\.(\d+)(?:-n(\d+))?""").find(version.trim()) ?: return null
        // An absent -n group or a number too large for Int becomes 0; any text after the match is
        // ignored.
        return match.groupValues.drop(1).map { it.toIntOrNull() ?: 0 }
    }

}
