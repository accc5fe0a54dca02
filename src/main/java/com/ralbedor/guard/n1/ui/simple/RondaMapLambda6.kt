/*
 * Produces a fresh initial value for each id: a RoundMapUi for 0, and a new mutable state for
 * every other id.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.NeverEqualPolicy
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

class RondaMapLambda6(private val `$id`: Int) : () -> Any? {
    /**
     * The initial value depends on the id: InsideView.ALL, an empty string, false, null, or an int
     * 0 for id 9. Any id outside 0 to 28 falls through to a null state. Because the return type is
     * Any?, callers must cast the result to the type they expect.
     */
    override fun invoke(): Any? = when (`$id`) {
        0 -> RoundMapUi()
        // With Compose's never-equal policy, every write counts as a change, even when the new
        // value equals the old one, so readers are notified on each assignment.
        1 -> mutableStateOf(InsideView.ALL, NeverEqualPolicy.`INSTANCE$3`)
        2 -> mutableStateOf("", NeverEqualPolicy.`INSTANCE$3`)
        3 -> mutableStateOf("", NeverEqualPolicy.`INSTANCE$3`)
        4 -> mutableStateOf<Any?>(null, NeverEqualPolicy.`INSTANCE$3`)
        5 -> mutableStateOf("", NeverEqualPolicy.`INSTANCE$3`)
        6 -> mutableStateOf<Any?>(null, NeverEqualPolicy.`INSTANCE$3`)
        7 -> mutableStateOf<Any?>(null, NeverEqualPolicy.`INSTANCE$3`)
        8 -> mutableStateOf<Any?>(null, NeverEqualPolicy.`INSTANCE$3`)
        // The int state uses the default policy, so writing the same number again is not treated
        // as a change.
        9 -> mutableIntStateOf(0)
        10 -> mutableStateOf<Any?>(null, NeverEqualPolicy.`INSTANCE$3`)
        11 -> mutableStateOf<Any?>(null, NeverEqualPolicy.`INSTANCE$3`)
        12 -> mutableStateOf<Any?>(null, NeverEqualPolicy.`INSTANCE$3`)
        13 -> mutableStateOf<Any?>(null, NeverEqualPolicy.`INSTANCE$3`)
        14 -> mutableStateOf("", NeverEqualPolicy.`INSTANCE$3`)
        15 -> mutableStateOf(false, NeverEqualPolicy.`INSTANCE$3`)
        16 -> mutableStateOf("", NeverEqualPolicy.`INSTANCE$3`)
        17 -> mutableStateOf(false, NeverEqualPolicy.`INSTANCE$3`)
        18 -> mutableStateOf(false, NeverEqualPolicy.`INSTANCE$3`)
        19 -> mutableStateOf<Any?>(null, NeverEqualPolicy.`INSTANCE$3`)
        20 -> mutableStateOf(false, NeverEqualPolicy.`INSTANCE$3`)
        21 -> mutableStateOf("", NeverEqualPolicy.`INSTANCE$3`)
        22 -> mutableStateOf("", NeverEqualPolicy.`INSTANCE$3`)
        23 -> mutableStateOf("", NeverEqualPolicy.`INSTANCE$3`)
        24 -> mutableStateOf<Any?>(null, NeverEqualPolicy.`INSTANCE$3`)
        25 -> mutableStateOf<Any?>(null, NeverEqualPolicy.`INSTANCE$3`)
        26 -> mutableStateOf(false, NeverEqualPolicy.`INSTANCE$3`)
        27 -> mutableStateOf("", NeverEqualPolicy.`INSTANCE$3`)
        28 -> mutableStateOf<Any?>(null, NeverEqualPolicy.`INSTANCE$3`)
        else -> mutableStateOf<Any?>(null, NeverEqualPolicy.`INSTANCE$3`)
    }
}
