package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.MessageUi

/** Rows of the log view: message bubbles, day markers and an unread marker. */
sealed interface LogRow {
    val key: String

    /**
     * Keyed by firstOfDay, so label may be null.
     */
    data class Day(val label: String?, val firstOfDay: String) : LogRow {
        override val key get() = "day-$firstOfDay"
    }

    data class Unread(val count: Int) : LogRow {
        /**
         * Fixed key: two unread rows in one list would collide.
         */
        override val key get() = "unread"
    }

    data class Bubble(val message: MessageUi) : LogRow {
        override val key get() = message.localId
    }
}
