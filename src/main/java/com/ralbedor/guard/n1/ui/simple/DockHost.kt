package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue

/** Holds the dock's current owner, its actions and whether it is compact. */
class DockHost {
    /** SameDock decides when a new actions list counts as a change, so new callbacks alone don't redraw. */
    var actions: List<DockAction> by mutableStateOf(emptyList(), SameDock)

    /** Setting the same value again still notifies readers. */
    var compact: Boolean by mutableStateOf(false, neverEqualPolicy())

    var owner: Any? = null

    /** The latest offered actions, kept as a plain field outside snapshot state. */
    var latest: List<DockAction> = emptyList()

    /** Runs the click of the action at [index], with the callback the page offered last. */
    fun onAction(index: Int) {
        latest.getOrNull(index)?.onClick?.invoke()
    }
}
