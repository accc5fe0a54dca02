package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.porter.GateHistory
import com.ralbedor.guard.n1.porter.HistoryRead
import com.ralbedor.guard.n1.porter.MoreRead
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the next page of the parcel history on the IO dispatcher and puts its rows in front of the
 * rows already listed. Nothing is fetched without a duty site, a history window or a cursor, or while
 * a page is already loading. A result is dropped when a newer request was made or the duty site
 * changed meanwhile; a failed request keeps the listed rows and marks the page as failed.
 */
suspend fun DutyViewModel.moreParcelsHistory() {
    // The fetch and every state write below run on the IO dispatcher.
    withContext(Dispatchers.IO) { loadMoreParcels() }
}

private suspend fun DutyViewModel.loadMoreParcels() {
    val parcelDesk = this.parcelDesk
    val dutySiteId = parcelDesk.dutySiteId() ?: return
    val current = (parcelDesk.history ?: return) as GateHistory<List<*>>
    if (current.window == null) return
    val shown = current.read as? HistoryRead.Shown ?: return
    val cursor = shown.nextCursor ?: return
    if (shown.more == MoreRead.Loading) return
    // Numbers this request so that an answer overtaken by a newer request is dropped.
    val tripped = parcelDesk.historyRequest.incrementAndGet()
    val loaded = shown.value
    // Listed rows stay visible, and Loading stops a second fetch of the same cursor.
    parcelDesk.history = current.copy(
        read = HistoryRead.Shown(loaded, cursor, MoreRead.Loading),
    )
    parcelDesk.publish()
    // A blank search is sent as null, so no filter is applied.
    val query = current.ask.query.trim().ifEmpty { null }
    val result = parcelDesk.api().listHistory(
        siteId = dutySiteId, lookback = current.window, q = query, before = cursor,
    )
    if (tripped != parcelDesk.historyRequest.get() || parcelDesk.dutySiteId() != dutySiteId) return
    val read = when (result) {
        is ApiResult.Ok -> HistoryRead.Shown(
            value = result.value.parcels + loaded,
            nextCursor = result.value.nextCursor,
        )
        is ApiResult.Err -> HistoryRead.Shown(loaded, cursor, MoreRead.Failed)
    }
    parcelDesk.history = current.copy(read = read)
    parcelDesk.publish()
}
