/*
 * Callback that calls DutyBand again with the nine values captured at construction, using the
 * composer it is handed.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.LimitInsets
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

import io.sentry.CombinedScopeView

import java.time.OffsetDateTime

class DutyBandLambda0(
    private val state: DutyUiState,
    private val time: OffsetDateTime,
    private val action: () -> Unit,
    private val networkState: NetworkState,
    private val secondAction: () -> Unit,
    private val view: CombinedScopeView,
    private val insets: LimitInsets,
    private val flags: Int,
    private val defaultFlags: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(
        composer: ComposerImpl,
        changed: Int,
    ) {
        // Sets the lowest bit of the captured flags before updating them; for example, 4 becomes
        // 5. The changed argument is not used, and defaultFlags is passed through unchanged.
        val changedFlags = updateChangedFlags(flags or 1)
        DutyBand(
            state,
            time,
            action,
            networkState,
            secondAction,
            view,
            insets,
            composer,
            changedFlags,
            defaultFlags,
        )
    }
}
