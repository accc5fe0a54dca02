/*
 * Runs one of two state actions. The first constructor sets state to the given flag. The second
 * toggles state when onDismiss is false.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.MutableState

class MapCanvasStateLambda private constructor(
    private val `$id`: Int,
    @JvmField val state: MutableState<Boolean>,
    @JvmField val flag: Boolean,
) : () -> Unit {
    constructor(expanded: MutableState<Boolean>, min: Boolean) : this(0, expanded, min)
    constructor(onDismiss: Boolean, expanded: MutableState<Boolean>) : this(1, expanded, onDismiss)

    override fun invoke() {
        // With onDismiss true, the second form leaves the state unchanged.
        if (`$id` != 0) {
            if (!flag) state.value = !this.state.value
            return
        }
        this.state.value = this.flag
    }
}
