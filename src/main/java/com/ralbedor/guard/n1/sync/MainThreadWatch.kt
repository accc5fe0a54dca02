package com.ralbedor.guard.n1.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Main-thread freeze watch: every {@code ACK_INTERVAL_MS} an ack is posted to
 * the main looper; if it is not answered within {@code FREEZE_MS}, onFreeze
 * runs once for that freeze.
 */
class MainThreadWatch(
    private val post: (Runnable) -> Unit,
    private val onFreeze: () -> Unit,
) {
    /**
     * Uptime stops during deep sleep, so a sleeping device is not counted as a frozen main thread.
     */
    private val clock: () -> Long = SystemClock::uptimeMillis
    /**
     * Starts true so the first pass posts an ack at once; atomic because the main thread sets it.
     */
    private val answered = AtomicBoolean(true)
    private var askedAtMs: Long = 0
    private var counted: Boolean = false

    companion object {
        private const val ACK_INTERVAL_MS = 1_000L
        private const val FREEZE_MS = 5_000L

        /** Polls the main thread until the calling coroutine is cancelled. */
        suspend fun watch(context: Context) = coroutineScope {
            val app = context.applicationContext
            val mainHandler = Handler(Looper.getMainLooper())
            val watch = MainThreadWatch(
                post = mainHandler::post,
                onFreeze = { PhoneCounters.add(app, "app_freezes") },
            )
            while (isActive) {
                val now = watch.clock()
                if (watch.answered.get()) {
                    watch.answered.set(false)
                    watch.askedAtMs = now
                    watch.counted = false
                    watch.post(Runnable { watch.answered.set(true) })
                } else if (!watch.counted && now - watch.askedAtMs >= FREEZE_MS) {
                    // Checked once per tick, so onFreeze fires 5 to about 6 seconds after posting;
                    // counted stays set until an ack is answered.
                    watch.counted = true
                    watch.onFreeze()
                }
                delay(ACK_INTERVAL_MS)
            }
        }
    }
}
