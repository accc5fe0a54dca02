package com.ralbedor.guard.n1.sync

import android.content.Context
import java.lang.ref.WeakReference

/**
 * Monotonic counters kept on the phone in plain SharedPreferences.
 */
object PhoneCounters {
    private const val PREFS = "phone_counters"
    val KEYS = listOf(
        "events_checkpoint",
        "events_incident",
        "events_sos",
        "app_sessions",
        "app_crashes",
        "app_anrs",
        "app_freezes",
    )

    fun add(context: Context, key: String) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The lock keeps read-increment-write whole within the process, so concurrent adds are not
        // lost.
        synchronized(this) { p.edit().putLong(key, p.getLong(key, 0L) + 1L).apply() }
    }

    /**
     * Uncaught-exception handler that counts app_crashes, then delegates to
     * the previous handler — a crash is tallied but never swallowed.
     * commit() not apply(): the counter write must hit disk before the
     * default handler kills the VM.
     */
    class CrashCounter(
        @Volatile var app: WeakReference<Context>,
        private val next: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            // A failing count must never stop the delegation below.
            runCatching {
                // If the context was collected, the crash goes uncounted but is still delegated.
                app.get()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.let {
                    // Same lock as add, so a concurrent add cannot overwrite this increment.
                    synchronized(PhoneCounters) {
                        it.edit().putLong("app_crashes", it.getLong("app_crashes", 0L) + 1L).commit()
                    }
                }
            }
            next?.uncaughtException(thread, error)
        }
    }
}
