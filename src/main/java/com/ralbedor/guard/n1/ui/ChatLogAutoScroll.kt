package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Moves the list when a fresh snapshot of rows lands.  The arrivals are the
 * rows ahead of the previously newest key.  The list follows them when the
 * first visible row was at or ahead of that key, or when any arrival is the
 * reader's own message.  Otherwise the arrivals are added to the unseen count.
 *
 * On the first snapshot that has an unread divider, the list goes to the
 * divider and is then shifted by seven tenths of the viewport height.
 */
internal object ThreadScroll {
    /** How many rows arrived ahead of the previously newest one, and whether the view follows them. */
    data class Arrival(val arrived: Int, val follow: Boolean)
}

internal suspend fun chatLogAutoScroll(
    rows: List<LogRow>,
    list: LazyListState,
    newest: MutableState<String?>,
    unseen: MutableIntState,
) {
    val keys = rows.map { it.key }
    val before = newest.value
    val atWas = list.layoutInfo.visibleItemsInfo.firstOrNull()?.key
    val arrival = keys.indexOf(before).takeIf { before != null && it >= 0 }
        ?.let { ThreadScroll.Arrival(arrived = it, follow = keys.indexOf(atWas) in 0..it) }
        ?: ThreadScroll.Arrival(arrived = 0, follow = true)
    val cold = newest.value == null
    newest.value = rows.firstOrNull()?.key
    val run = rows.take(arrival.arrived).filterIsInstance<LogRow.Bubble>()
    val divider = rows.indexOfFirst { it is LogRow.Unread }
    if (cold && divider >= 0) {
        list.scrollToItem(divider)
        list.scrollBy(-list.layoutInfo.viewportSize.height * 0.7f)
    } else if (arrival.follow || run.any { it.message.mine }) {
        list.scrollToItem(0)
    } else {
        unseen.intValue += run.size
        return
    }
    unseen.intValue = 0
}
