/*
 * Column body for the round route. When not skipped, it forwards its stored state, clock, motion
 * setting, action handlers, top lambda and round map to RondaRoute unchanged.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import com.ralbedor.guard.n1.ui.simple.RondaRoute
import com.ralbedor.guard.n1.ui.simple.RoundMapUi

class RondaRouteContent(
     private val state: DutyUiState,
     private val now: java.time.OffsetDateTime,
     private val reducedMotion: Boolean,
     private val ronda: com.ralbedor.guard.n1.ui.simple.RondaActions,
     private val pointActions: PatrolPointActions,
     private val checkpointPhoto: IncidentPhotoActions,
     private val home: () -> Unit,
     private val top: ComposableLambda,
     private val roundMap: RoundMapUi,
) : Function3<ColumnScope, Composer, Int, Unit> {
     override fun invoke(
        it: ColumnScope,
        modifier: Composer,
        i: Int
    ) {
        var i: Int = i
        // As in the other shell bodies, an unknown ColumnScope change state is resolved through
        // the composer before deciding whether to skip.
        if ((i and 6) == 0) {
            i = i or (if (modifier.changed(it)) 4 else 2)
        }
        // Nothing changed since the last composition: keep what is there
        if ((i and 19) == 18 && modifier.skipping) {
            modifier.skipToGroupEnd()
        } else {
            // Only the ColumnScope's change bits (mask 14) are passed on, together with a fixed
            // flag and a trailing 0.
            RondaRoute(
                it,
                state,
                now,
                reducedMotion,
                ronda,
                pointActions,
                checkpointPhoto,
                home,
                top,
                roundMap,
                modifier,
                (i and 14) or 0x6000000,
                0
            )
        }
    }
}
