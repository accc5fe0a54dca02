package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.porter.GateHistory
import com.ralbedor.guard.n1.porter.HistoryAsk
import com.ralbedor.guard.n1.porter.HistoryPick
import com.ralbedor.guard.n1.porter.HistoryRead
import com.ralbedor.guard.n1.porter.ShiftBand
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Answers a history choice off the main thread.
 *
 * [historyRequest] counts the asks: an answer is painted only while its ask
 * is still the latest one and the site has not changed.
 */
internal suspend fun DutyViewModel.showParcelsHistoryInBackground(ask: HistoryAsk) = run {
    withContext(Dispatchers.IO) {
        // Counting up before anything else makes every older ask still in flight see a newer
        // number and drop its answer.
        val parcelRequest = parcelDesk.historyRequest.incrementAndGet()
        val siteId = parcelDesk.dutySiteId()
        val today = LocalDate.parse(parcelDesk.today())
        val window =
            if (siteId == null) null else HistoryPick.resolve(ask.span, today)
        // With no site or no resolved span, the history is cleared instead of asked for.
        if (siteId == null || window == null) {
            parcelDesk.history = null
            parcelDesk.publish()
            return@withContext
        }
        // The stored ask carries the resolved span, so the answer is painted against the same
        // window.
        val ask = ask.copy(span = window)
        // Keep the bands of the shown history until the server sends new ones.
        val bands = parcelDesk.history?.bands ?: HistoryPick.DEFAULT_BANDS
        val now = Instant.ofEpochMilli(parcelDesk.nowEpochMs())
        val dates = HistoryPick.window(ask, today, now, parcelDesk.zone)
        // When the window yields no dates, an empty list is shown at once and the server is not
        // asked.
        parcelDesk.history = GateHistory(
            ask,
            dates,
            bands,
            if (dates == null) HistoryRead.Shown(emptyList<Any>(), null)
            else HistoryRead.Loading,
        )
        parcelDesk.publish()
        if (dates == null) return@withContext
        // A blank or whitespace-only query is sent as null.
        val query = ask.query.trim().takeIf { it.isNotEmpty() }
        val result = parcelDesk.api().listHistory(siteId, dates, query, null)
        // Paint only while this is still the latest ask, on the same site.
        if (parcelRequest != parcelDesk.historyRequest.get()) return@withContext
        if (siteId != parcelDesk.dutySiteId()) return@withContext
        parcelDesk.history = when (result) {
            is ApiResult.Ok -> GateHistory(
                ask,
                dates,
                result.value.bands.filterIsInstance<ShiftBand>(),
                HistoryRead.Shown(result.value.parcels, result.value.nextCursor),
            )
            is ApiResult.Err -> GateHistory(ask, dates, bands, HistoryRead.Failed)
        }
        parcelDesk.publish()
    }
}
