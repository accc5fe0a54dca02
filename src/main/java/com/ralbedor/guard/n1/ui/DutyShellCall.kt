/*
 * Captures everything the on-duty shell needs so the shell can be invoked later as a plain
 * (Composer, Int) function. That covers the UI state, tile loader, current time, network status,
 * the content lambda, and the callbacks and action groups for navigation, saving, patrols, photos,
 * SOS, gates, tasks and threads. On invocation it passes the captured values to OnDutyShell in
 * field order, followed by the composer and a fixed flag value.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl

import com.ralbedor.guard.n1.map.TileLoader
import com.ralbedor.guard.n1.ui.simple.GateActions
import com.ralbedor.guard.n1.ui.simple.RondaActions

import java.time.OffsetDateTime

/**
 * Every field is a val set at construction, so each invocation renders from those captured values.
 * Showing newer state or time needs a new instance.
 */
private class DutyShellCall(
    val state: DutyUiState,
    val loader: TileLoader,
    val time: OffsetDateTime,
    val actions: LogbookActions,
    val networkState: NetworkState,
    val online: Boolean,
    val content: ComposableLambdaImpl,
    val onHouseholdSearch: () -> Unit,
    val onRefresh: () -> Unit,
    val onPlaceSelected: (DutyPlace) -> Unit,
    val onTimeEdit: (Any?, Any?) -> Unit,
    val onSave: () -> Unit,
    val onClose: () -> Unit,
    val rondaActions: RondaActions,
    val onSos: () -> Unit,
    val onPhotoPicked: (Any?, Any?, Any?) -> Unit,
    val incidentPhotoActions: IncidentPhotoActions,
    val patrolPointActions: PatrolPointActions,
    val residentPhotoActions: IncidentPhotoActions,
    val sosActions: SosActions,
    val residentSosActions: ResidentSosActions,
    val gateActions: GateActions,
    val onTaskChanged: (Any?, Any?) -> Unit,
    val taskContent: (Any?, Any?, Any?) -> Unit,
    val onThreadSelected: (String) -> Unit,
    val threadsState: ThreadsUiState,
    val threadActions: ThreadActions
) : (Composer, Int) -> Unit {
    /**
     * The caller's changed argument is not forwarded. The flags always come from
     * updateChangedFlags applied to the same constant.
     */
    override fun invoke(composer: Composer, changed: Int) {
        val _changed1 = AnchoredGroupPath.updateChangedFlags(1572865)
        // Argument order must match OnDutyShell's parameter list exactly. Several callbacks share
        // types such as (Any?, Any?) -> Unit and (Any?, Any?, Any?) -> Unit, so swapping two of
        // them would still compile.
        OnDutyShell(
            state,
            loader,
            time,
            actions,
            networkState,
            online,
            content,
            onHouseholdSearch,
            onRefresh,
            onPlaceSelected,
            onTimeEdit,
            onSave,
            onClose,
            rondaActions,
            onSos,
            onPhotoPicked,
            incidentPhotoActions,
            patrolPointActions,
            residentPhotoActions,
            sosActions,
            residentSosActions,
            gateActions,
            onTaskChanged,
            taskContent,
            onThreadSelected,
            threadsState,
            threadActions,
            composer,
            _changed1
        )
    }
}
