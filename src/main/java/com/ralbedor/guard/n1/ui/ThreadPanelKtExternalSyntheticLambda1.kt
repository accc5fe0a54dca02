/*
 * One two-argument function object stands in for many small callbacks. The lambdaId fixed at
 * construction picks which branch runs on invoke, and first and second hold the captured values,
 * which that branch casts back to their types. Most branches treat p1 as the Compose composer,
 * call one composable with the captured pair and a fixed flag value, ignore p2 and return Unit.
 * Branch 3 is instead a Boolean test on a check-in event, and branch 12 adds a logbook note. A
 * lambdaId that doesn't match the captured types fails with ClassCastException only when invoke
 * runs.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.ralbedor.guard.n1.day.PastDay
import com.ralbedor.guard.n1.dictation.DictationController
import com.ralbedor.guard.n1.face.FaceActions
import com.ralbedor.guard.n1.face.FaceCamera
import com.ralbedor.guard.n1.face.FaceOverlay
import com.ralbedor.guard.n1.face.FaceOverlayScreen
import com.ralbedor.guard.n1.logbook.LogbookNoteKind
import com.ralbedor.guard.n1.logbook.LogbookRow
import com.ralbedor.guard.n1.logbook.LogbookUiState
import com.ralbedor.guard.n1.outbox.PorterEventItem
import com.ralbedor.guard.n1.patrol.Checkpoint
import com.ralbedor.guard.n1.porter.DocLine
import com.ralbedor.guard.n1.porter.HouseholdEdit
import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.scan.DocumentCameraRequest
import com.ralbedor.guard.n1.scan.DocumentPhotoFrame
import com.ralbedor.guard.n1.threads.LocationUi
import com.ralbedor.guard.n1.threads.SearchHit
import com.ralbedor.guard.n1.ui.simple.CameraStop
import com.ralbedor.guard.n1.ui.simple.Dock
import com.ralbedor.guard.n1.ui.simple.DockHost
import com.ralbedor.guard.n1.ui.simple.DockRow
import com.ralbedor.guard.n1.ui.simple.EditMark
import com.ralbedor.guard.n1.ui.simple.EditUndoRow
import com.ralbedor.guard.n1.ui.simple.GpsStopInfo
import com.ralbedor.guard.n1.ui.simple.PadIcon
import com.ralbedor.guard.n1.ui.simple.ProtocolList
import com.ralbedor.guard.n1.ui.simple.ReportHint
import com.ralbedor.guard.n1.ui.simple.UnitField
import com.ralbedor.guard.n1.ui.simple.UnitRow
import java.time.OffsetDateTime
import java.time.ZoneId

// Several merged two-argument lambdas; lambdaId selects which body runs.
class ThreadPanelKtExternalSyntheticLambda1(
    @JvmField val lambdaId: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?
) : (Any?, Any?) -> Any? {

    /**
     * The leading Int is discarded, and the other three arguments keep their order, so this builds
     * the same object as the primary constructor.
     */
    constructor(ignored: Int, lambdaId: Int, first: Any?, second: Any?) : this(lambdaId, first, second)

    /**
     * Uses id 14 and stores label as first and onClick as second, the reverse of the parameter
     * order; branch 14 reads them back in that swapped order, so both places must change together.
     */
    constructor(onClick: () -> Unit, label: String, ignored: Int) : this(14, label, onClick)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Ids outside 0 to 25 are not rejected here; they fall into the else branch, which then
        // casts first and second as GpsStopInfo's inputs.
        return when (lambdaId) {
            0 -> {
                // The fixed constant goes through Compose's updateChangedFlags to become the
                // changed mask for this call; each branch keeps its own constant, so copy it
                // exactly when moving a branch.
                SearchHitRow(first as SearchHit, second as () -> Unit, p1 as ComposerImpl, updateChangedFlags(1))
                Unit
            }
            1 -> {
                FaceOverlayScreen(first as FaceOverlay, second as FaceActions, p1 as ComposerImpl, updateChangedFlags(1))
                Unit
            }
            2 -> {
                // This differs from branch 1 only in the overlay: first must be the
                // FaceOverlay.Camera subtype, and any other overlay fails at the cast.
                FaceCamera(first as FaceOverlay.Camera, second as FaceActions, p1 as ComposerImpl, updateChangedFlags(1))
                Unit
            }
            3 -> {
                val checkIn = p1 as PorterEventItem
                val zone = first as ZoneId
                // A null or malformed capturedAt makes runCatching yield null instead of throwing,
                // so a bad event simply doesn't match.
                val day = runCatching {
                    // The instant is moved into the captured zone before the date is taken; for
                    // example, 23:30 at offset +00:00, seen in a zone at -03:00, gives the local
                    // date of the same day, while 01:30 gives the previous day's date.
                    OffsetDateTime.parse(checkIn.capturedAt).atZoneSameInstant(zone).toLocalDate().toString()
                }.getOrNull()
                // The result is a Boolean, true only when the local date string equals second; if
                // parsing failed, day is null and matches only when second is also null.
                day == second as String?
            }
            4 -> {
                DocumentPhotoFrame(
                    first as DocumentCameraRequest,
                    second as ComposableLambdaImpl,
                    p1 as ComposerImpl,
                    updateChangedFlags(49)
                )
                Unit
            }
            5 -> {
                DictationMic(first as DictationController, second as Modifier, p1 as ComposerImpl, updateChangedFlags(9))
                Unit
            }
            6 -> {
                // Because second is cast to Modifier.Companion, only the bare Modifier object fits
                // here; a chained modifier would fail.
                AttentionBanner(first as String, second as Modifier.Companion, p1 as ComposerImpl, updateChangedFlags(1))
                Unit
            }
            7 -> {
                DocLineText(first as DocLine, second as Modifier, p1 as ComposerImpl, updateChangedFlags(1))
                Unit
            }
            8 -> {
                // The full package path is needed because the composable and its first parameter's
                // type share the name GuardCredentialCard.
                com.ralbedor.guard.n1.session.GuardCredentialCard(
                    first as com.ralbedor.guard.n1.session.GuardCredentialCard,
                    second as Modifier,
                    p1 as ComposerImpl,
                    updateChangedFlags(1)
                )
                Unit
            }
            9 -> {
                CheckpointPhotoSection(
                    first as DutyUiState,
                    second as IncidentPhotoActions,
                    p1 as ComposerImpl,
                    updateChangedFlags(1)
                )
                Unit
            }
            10 -> {
                LogbookPastDay(first as PastDay, second as LogbookActions, p1 as ComposerImpl, updateChangedFlags(9))
                Unit
            }
            11 -> {
                LogbookToday(first as LogbookUiState, second as LogbookActions, p1 as ComposerImpl, updateChangedFlags(1))
                Unit
            }
            12 -> {
                val text = p1 as String
                val key = p2 as String
                (first as LogbookActions).addNote(second as LogbookRow, LogbookNoteKind.Note, text, key)
                Unit
            }
            13 -> {
                LocationRow(first as LocationUi, second as String, p1 as ComposerImpl, updateChangedFlags(1))
                Unit
            }
            14 -> {
                // Reads second as the click handler and first as the label, matching how the
                // three-argument constructor stored them.
                CentralCallButton(second as () -> Unit, first as String, p1 as ComposerImpl, updateChangedFlags(1))
                Unit
            }
            15 -> {
                NameAndChip(first as String, second as ComposableLambdaImpl, p1 as ComposerImpl, updateChangedFlags(391))
                Unit
            }
            16 -> {
                ProtocolList(first as String, second as ArrayList<Nothing>, p1 as ComposerImpl, updateChangedFlags(1))
                Unit
            }
            17 -> {
                // Like branch 6, second must be Modifier.Companion itself and not any other
                // Modifier.
                Dock(first as DockHost, second as Modifier.Companion, p1 as ComposerImpl, updateChangedFlags(7))
                Unit
            }
            18 -> {
                DockRow(first as ArrayList<Nothing>, second as ComposableLambdaImpl, p1 as ComposerImpl, updateChangedFlags(49))
                Unit
            }
            19 -> {
                UnitField(first as String, second as SiteUnit, p1 as ComposerImpl, updateChangedFlags(1))
                Unit
            }
            20 -> {
                PadIcon(first as Modifier, second as () -> Unit, p1 as ComposerImpl, updateChangedFlags(7))
                Unit
            }
            21 -> {
                ReportHint(first as String, second as String, p1 as ComposerImpl, updateChangedFlags(1))
                Unit
            }
            22 -> {
                EditUndoRow(first as HouseholdEdit, second as () -> Unit, p1 as ComposerImpl, updateChangedFlags(1))
                Unit
            }
            23 -> {
                EditMark(first as PorterSyncStage, second as String, p1 as ComposerImpl, updateChangedFlags(1))
                Unit
            }
            24 -> {
                UnitRow(first as HouseholdUnit, second as () -> Unit, p1 as ComposerImpl, updateChangedFlags(9))
                Unit
            }
            25 -> {
                // Here second is a one-argument callback, not a no-argument click handler.
                CameraStop(first as Checkpoint, second as (Any?) -> Unit, p1 as ComposerImpl, updateChangedFlags(9))
                Unit
            }
            else -> {
                GpsStopInfo(first as DutyUiState, second as Checkpoint, p1 as ComposerImpl, updateChangedFlags(65))
                Unit
            }
        }
    }
}
