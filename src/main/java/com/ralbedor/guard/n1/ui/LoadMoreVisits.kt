package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.porter.HistoryRead
import com.ralbedor.guard.n1.porter.MoreRead

/**
 * Loads the next page of the visit history and puts its rows in front of the rows already listed.
 * Nothing is fetched without a duty site, a history window or a cursor, or while a page is already
 * loading ([MoreRead.Loading]). A result is dropped when a newer request was made or the duty site
 * changed meanwhile; a failed request keeps the listed rows and marks the page as failed.
 */
suspend fun DutyViewModel.loadMoreVisits() {
    val porteria = this.porteria
    val dutySiteId = porteria.dutySiteId() ?: return
    val current = porteria.history ?: return
    if (current.window == null) return
    val shown = current.read as? HistoryRead.Shown ?: return
    val cursor = shown.nextCursor ?: return
    // Loading means this cursor is already being fetched; a second call would fetch it twice.
    if (shown.more == MoreRead.Loading) return

    // Numbers this request so that an answer to an older one is ignored.
    val tripped = porteria.historyRequest.incrementAndGet()

    // The rows already listed stay on screen while the next page is in flight.
    val loaded = shown.value
    porteria.history = current.copy(read = HistoryRead.Shown(loaded, cursor, MoreRead.Loading))
    porteria.publish(null)

    // A blank or whitespace-only search is sent as null, not as an empty query.
    val query = current.ask.query.trim().ifEmpty { null }
    val page = porteria.api().listVisitHistory(dutySiteId, current.window, query, cursor)
    // The page is also dropped when the duty site changed while it loaded.
    if (tripped != porteria.historyRequest.get() || porteria.dutySiteId() != dutySiteId) return
    val read = when (page) {
        is ApiResult.Ok ->
            HistoryRead.Shown(page.value.visits + loaded, page.value.nextCursor)
        is ApiResult.Err -> HistoryRead.Shown(loaded, cursor, MoreRead.Failed)
    }
    porteria.history = current.copy(read = read)
    porteria.publish(null)
}
