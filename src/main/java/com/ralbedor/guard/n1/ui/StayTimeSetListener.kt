/*
 * Receives the TimePickerDialog result and resolves the picked wall-clock time in Chile's zone to
 * the next instant it occurs after now. It passes that instant to onPick as an "until:" key
 * holding epoch seconds.
 */
package com.ralbedor.guard.n1.ui

import android.app.TimePickerDialog
import android.widget.TimePicker
import com.ralbedor.guard.n1.time.ChileTime
import java.time.Instant
import java.time.LocalTime

/** Turns the picked time into its next occurrence and reports it as an "until:" stay key. */
internal class StayTimeSetListener(
    private val now: () -> Instant,
    private val onPick: (String) -> Unit,
) : TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(
        view: TimePicker,
        hourOfDay: Int,
        minute: Int,
    ) {
        val chosen = LocalTime.of(hourOfDay, minute)
        val current = now()
        val today = current.atZone(ChileTime.ZONE).toLocalDate()
        val at = today.atTime(chosen).atZone(ChileTime.ZONE).toInstant()
        // A time equal to or earlier than now rolls over to tomorrow. For example, picking 08:00
        // at 09:30 yields tomorrow at 08:00.
        val untilInstant = if (at.isAfter(current)) at else today.plusDays(1).atTime(chosen).atZone(ChileTime.ZONE).toInstant()
        onPick("until:${untilInstant.epochSecond}")
    }
}
