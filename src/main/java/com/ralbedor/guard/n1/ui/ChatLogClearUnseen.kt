package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

/** Clears the unseen count once the end of the list is on screen. */
internal fun chatLogClearUnseen(atEnd: State<Boolean>, unseen: MutableIntState) {
    if (atEnd.value) unseen.intValue = 0
}
