package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.time.ChileTime
import java.time.format.DateTimeFormatter

/** What a clock-in tap should say. */
internal sealed class ClockInNotice {
    data class Text(val title: String, val body: String)
    /**
     * The formatter is reused from ChileTime, so clock-in times share its 24-hour HH:mm form.
     */
    companion object {
        /**
         * HH:mm in Chile (America/Santiago).
         */
        private val HH_MM: DateTimeFormatter = ChileTime.HH_MM
    }
}
