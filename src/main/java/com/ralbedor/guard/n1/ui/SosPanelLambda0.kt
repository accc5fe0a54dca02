/*
 * Re-runs SosPanel from the arguments captured at construction whenever it is called with a
 * composer and an int. Both classId branches make the same call, so classId does not change what
 * runs.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

// Recomposes SosPanel with the captured arguments and updated changed flags.
class SosPanelLambda0(
    private val column: ColumnScope,
    private val state: DutyUiState,
    private val actions: SosActions,
    private val text: String,
    private val flag: Boolean,
    private val onDone: () -> Unit,
    private val flags: Int,
    private val classId: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            0 -> {
                val impl = p1 as ComposerImpl
                // p2 must be an Int or the cast throws; its value is never read.
                p2 as Int
                // Setting bit 0 turns captured flags 6 into 7 before updateChangedFlags, and
                // whatever SosPanel returns becomes invoke's result.
                AnchoredGroupPath.updateChangedFlags(flags or 1).let { updatedChanged ->
                    SosPanel(column, state, actions, text, flag, onDone, impl, updatedChanged)
                }
            }
            else -> {
                val impl = p1 as ComposerImpl
                p2 as Int
                AnchoredGroupPath.updateChangedFlags(flags or 1).let { updatedChanged ->
                    SosPanel(column, state, actions, text, flag, onDone, impl, updatedChanged)
                }
            }
        }
    }
}
