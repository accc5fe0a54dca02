package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.porter.GateHistory
import com.ralbedor.guard.n1.porter.HistoryAsk
import com.ralbedor.guard.n1.porter.HistoryPick
import com.ralbedor.guard.n1.porter.HistoryRead
import java.time.Instant
import java.time.LocalDate

suspend fun loadVisitsHistory(model: DutyViewModel, ask: HistoryAsk) {
    val p = model.porteria
    // The generation is taken before any request so that a reply can be checked against the newest
    // ask when it returns.
    val generation = p.historyRequest.incrementAndGet()
    val dutySite = p.dutySiteId()
    val today = LocalDate.parse(p.today())
    val span = if (dutySite == null) null else HistoryPick.resolve(ask.span, today)
    // With no duty site or an unresolvable span, the history is cleared and published, and nothing
    // is fetched.
    if (dutySite == null || span == null) {
        p.history = null
        p.publish(null)
        return
    }
    val live = ask.copy(span = span)
    val carried = p.history
    // The previous bands stay in place while loading and after a failure; only a successful reply
    // replaces them.
    val bands = carried?.bands ?: HistoryPick.DEFAULT_BANDS
    val from = HistoryPick.window(live, today, Instant.ofEpochMilli(p.nowEpochMs()), p.zone)
    p.history = GateHistory(
        ask = live,
        window = from,
        bands = bands,
        // A range with no window never reaches the wire: it is shown
        // as an empty list without a request.
        read = if (from == null) HistoryRead.Shown(emptyList(), null) else HistoryRead.Loading,
    )
    p.publish(null)
    if (from == null) return

    // A blank or whitespace-only query is sent as null, so no visitor filter applies.
    val search = live.query.trim().ifEmpty { null }
    when (val res = p.api().listVisitHistory(
        siteId = dutySite,
        from = from,
        visitorQuery = search,
        cursor = null,
    )) {
        is ApiResult.Ok -> {
            // The answer is dropped when a later ask superseded this one
            // or the duty site changed while the request was in flight.
            if (generation != p.historyRequest.get() ||
                p.dutySiteId() != dutySite
            ) return
            p.history = GateHistory(live, from, res.value.bands, HistoryRead.Shown(res.value.visits, res.value.nextCursor))
            p.publish(null)
        }
        is ApiResult.Err -> {
            // The same staleness check applies to errors, so an old failure never overwrites newer
            // results.
            if (generation != p.historyRequest.get() ||
                p.dutySiteId() != dutySite
            ) return
            p.history = GateHistory(live, from, bands, HistoryRead.Failed)
            p.publish(null)
        }
    }
}
