/*
 * The class stores every argument of RondaRoute, including the column scope and the composable
 * slot. On each invoke it builds the changed mask from the stored changed value with its lowest
 * bit set, and it passes flags on as stored. The nullable values photoActions, callback, slot and
 * ui are passed on as they are, including null.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.IncidentPhotoActions
import com.ralbedor.guard.n1.ui.PatrolPointActions
import java.time.OffsetDateTime

/** Vuelve a componer RondaRoute con los mismos argumentos cuando se reinicia su scope. */
class RondaRouteContent(
    private val columnScope: ColumnScopeInstance,
    private val state: DutyUiState,
    private val time: OffsetDateTime,
    private val flag: Boolean,
    private val actions: RondaActions,
    private val pointActions: PatrolPointActions,
    private val photoActions: IncidentPhotoActions?,
    private val callback: (() -> Unit)?,
    private val slot: (@Composable (RoundMapUi) -> Unit)?,
    private val ui: RoundMapUi?,
    private val changed: Int,
    private val flags: Int,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    /**
     * The mask comes from the stored changed value. For example, changed = 0b110 is OR-ed with 0b1
     * to give 0b111 before updateChangedFlags receives it.
     */
    override fun invoke(
        composer: ComposerImpl,
        intValue: Int,
    ): Unit {
        // classId 0, 1 and 2 take the first branch and any other value takes the else branch. Both
        // branches pass the same arguments in the same order.
        when (classId) {
            0, 1, 2 -> {
                RondaRoute(
                    columnScope,
                    state,
                    time,
                    flag,
                    actions,
                    pointActions,
                    photoActions,
                    callback,
                    slot,
                    ui,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(changed or 0b1),
                    flags,
                )
            }
            else -> {
                RondaRoute(
                    columnScope,
                    state,
                    time,
                    flag,
                    actions,
                    pointActions,
                    photoActions,
                    callback,
                    slot,
                    ui,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(changed or 0b1),
                    flags,
                )
            }
        }
    }
}
