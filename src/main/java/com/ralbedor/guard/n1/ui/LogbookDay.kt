/*
 * Turns a logbook day choice into a past day, publishes it as loading, then fetches that day's
 * entries and publishes them as shown or failed. Today, a missing site or a day DayPick rejects
 * clears the past day instead. The answer is applied only if the site and day still match, so a
 * later choice wins.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.day.DayChoice
import com.ralbedor.guard.n1.day.DayPick
import com.ralbedor.guard.n1.day.DayRead
import com.ralbedor.guard.n1.day.PastDay
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Answers a logbook day choice off the main thread.
 */
internal suspend fun DutyViewModel.showLogbookDayInBackground(choice: DayChoice) = run {
    withContext(Dispatchers.IO) {
        val siteId = logbookDesk.siteId()
        val day =
            if (siteId == null) null
            else {
                // LocalDate.parse needs an ISO date and throws on any other text.
                val today = LocalDate.parse(logbookDesk.today())
                val picked = when (choice) {
                    DayChoice.Today -> null
                    DayChoice.Yesterday -> today.minusDays(1)
                    is DayChoice.On -> choice.day
                }
                picked?.takeIf { DayPick.allows(it, today) }?.let {
                    // The yesterday flag is true whenever the day is one before today, even if it
                    // came from On.
                    PastDay(it, it == today.minusDays(1), DayRead.Loading)
                }
            }
        // Publishing before the request shows the loading or cleared state at once.
        logbookDesk.pastDay = day
        logbookDesk.publish()
        if (siteId == null || day == null) return@withContext
        val result = logbookDesk.api().listDay(siteId, day.day.toString())
        // Apply the answer only while the site and the day are still the ones shown.
        val current = logbookDesk.pastDay
        if (siteId != logbookDesk.siteId() || current == null || current.day != day.day) return@withContext
        // Only the read changes; any result other than Ok becomes Failed.
        logbookDesk.pastDay = PastDay(
            current.day,
            current.yesterday,
            when (result) {
                is ApiResult.Ok -> DayRead.Shown(result.value)
                else -> DayRead.Failed
            },
        )
        logbookDesk.publish()
    }
}
