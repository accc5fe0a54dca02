package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Hoisted nav bar state: the number of keypads currently mounted. */
class NavBarHost {
    var keypads: Int by mutableIntStateOf(0)

    /** A keypad came on screen. */
    fun hide() {
        keypads++
    }

    /** A keypad left the screen. */
    fun show() {
        keypads--
    }
}
