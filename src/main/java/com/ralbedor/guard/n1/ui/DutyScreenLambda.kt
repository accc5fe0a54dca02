/*
 * Wraps a call to DutyScreen so it can be run again later. The screen's UI state, threads state,
 * clock, first tile loader and its many callbacks and action bundles are kept as read-only
 * properties. The object is itself a function of a ComposerImpl and an Int, and calling it passes
 * every stored value, in constructor order, into DutyScreen. Since the properties never change,
 * each call hands DutyScreen the same objects that were captured at construction.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.assistant.AssistantActions
import com.ralbedor.guard.n1.assistant.AssistantUi
import com.ralbedor.guard.n1.face.FaceActions
import com.ralbedor.guard.n1.map.TileLoader
import java.time.Clock

// Restart lambda: re-invokes DutyScreen with the captured arguments when its scope recomposes.
class DutyScreenLambda(
    val uiState: DutyUiState,
    val onDutySelect: Function1<Any?, Unit>,
    val onPatrolSelect: Function1<Any?, Unit>,
    val onRefresh: Function0<Unit>,
    val onReport: Function2<Any?, Any?, Unit>,
    val onOpenLog: Function0<Unit>,
    val onOpenRounds: Function0<Unit>,
    val onNoteChange: Function1<Any?, Unit>,
    val onSave: Function0<Unit>,
    val onCancel: Function0<Unit>,
    val onConfirm: Function0<Unit>,
    val onDismiss: Function0<Unit>,
    val onPhotoAdd: Function0<Unit>,
    val onPhotoRemove: Function0<Unit>,
    val onSosTrigger: Function2<Any?, Any?, Unit>,
    val onSosCancel: Function0<Unit>,
    val onSosResolve: Function0<Unit>,
    val onDoorToggle: Function1<Any?, Unit>,
    val onOverride: Function2<Any?, Any?, Unit>,
    val onOverrideCancel: Function0<Unit>,
    val onOverrideConfirm: Function0<Unit>,
    val onZoneAction: Function3<Any?, Any?, Any?, Unit>,
    val porteriaActions: PorteriaActions,
    val onMessage: Function2<Any?, Any?, Unit>,
    val onMedia: Function3<Any?, Any?, Any?, Unit>,
    val incidentPhotoActions: IncidentPhotoActions,
    val logbookActions: LogbookActions,
    val patrolPointActions: PatrolPointActions,
    val incidentPhotoListActions: IncidentPhotoActions,
    val overrideActions: OverrideActions,
    val sosActions: SosActions,
    val residentSosActions: ResidentSosActions,
    val roundPickActions: RoundPickActions,
    val onRoundPick: Function1<Any?, Unit>,
    val doorActions: DoorActions,
    val householdActions: HouseholdActions,
    val onHouseholdSelect: Function1<Any?, Unit>,
    val threadsState: ThreadsUiState,
    val threadActions: ThreadActions,
    val faceActions: FaceActions,
    val assistantUi: AssistantUi,
    val assistantActions: AssistantActions,
    val clock: Clock,
    val firstTileLoader: TileLoader,
    changed: Int
) : Function2<ComposerImpl, Int, Unit> {
    // The runtime supplies the composer p1, and it is passed straight through, so DutyScreen emits
    // into the composition that is being rebuilt.
    override fun invoke(p1: ComposerImpl, p2: Int) {
        // The arguments are positional, so their order must match DutyScreen's parameter list
        // exactly. Many neighbours share a type, such as the run of Function0<Unit> callbacks or
        // the two IncidentPhotoActions values. Swapping two of them would still compile but would
        // wire a handler to the wrong control. The changed flags come from
        // AnchoredGroupPath.updateChangedFlags applied to a fixed constant, not from p2.
        DutyScreen(this.uiState, this.onDutySelect, this.onPatrolSelect, this.onRefresh, this.onReport, this.onOpenLog, this.onOpenRounds, this.onNoteChange, this.onSave, this.onCancel, this.onConfirm, this.onDismiss, this.onPhotoAdd, this.onPhotoRemove, this.onSosTrigger, this.onSosCancel, this.onSosResolve, this.onDoorToggle, this.onOverride, this.onOverrideCancel, this.onOverrideConfirm, this.onZoneAction, this.porteriaActions, this.onMessage, this.onMedia, this.incidentPhotoActions, this.logbookActions, this.patrolPointActions, this.incidentPhotoListActions, this.overrideActions, this.sosActions, this.residentSosActions, this.roundPickActions, this.onRoundPick, this.doorActions, this.householdActions, this.onHouseholdSelect, this.threadsState, this.threadActions, this.faceActions, this.assistantUi, this.assistantActions, this.clock, this.firstTileLoader, p1, AnchoredGroupPath.updateChangedFlags(196609))
    }
}
