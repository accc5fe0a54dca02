/*
 * Packs many duty-screen actions into one zero-argument callback. The integer given at
 * construction picks a branch in invoke. That branch casts the two stored values to the types it
 * expects and runs its action. The casts are unchecked, so a wrong pairing of id and values fails
 * only when the callback runs, with a ClassCastException. Most branches return Unit, but branch 6
 * returns the cached dispatch list or null, 17 returns an IntegrityClient and 18 returns a
 * Boolean, so callers must read the result according to the id they built.
 */
package com.ralbedor.guard.n1.ui

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.DispatchDto
import com.ralbedor.guard.n1.api.DispatchInboxResponse
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.assistant.AssistantActions
import com.ralbedor.guard.n1.assistant.QuickButton
import com.ralbedor.guard.n1.calls.CallActivity
import com.ralbedor.guard.n1.calls.CallController
import com.ralbedor.guard.n1.day.DayChoice
import com.ralbedor.guard.n1.day.PastDay
import com.ralbedor.guard.n1.face.FaceCameraLambda3
import com.ralbedor.guard.n1.incident.CentralPhoneRules
import com.ralbedor.guard.n1.location.DutyLocationService
import com.ralbedor.guard.n1.location.LocationDuty
import com.ralbedor.guard.n1.logbook.LogbookNoteKind
import com.ralbedor.guard.n1.logbook.LogbookRow
import com.ralbedor.guard.n1.porter.AuthMethod
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.ExpectedStay
import com.ralbedor.guard.n1.porter.HouseholdHit
import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.residentsos.ResidentSosAlarmActivity
import com.ralbedor.guard.n1.residentsos.ResidentSosAlert
import com.ralbedor.guard.n1.scan.DocumentCameraRequest
import com.ralbedor.guard.n1.security.IntegrityClient
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.task.TaskCardItem
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Call

/** Shared callback for the duty screens; [classId] selects the action run on [first] and [second]. */
@Suppress("UNCHECKED_CAST")
class SosPanelActionLambda(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
) : () -> Any? {

    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                val actions = first as SosActions
                // The text box is read when the callback runs, not when it was built, so the
                // latest typed text is what gets sent.
                val value = (second as MutableState<String>).value
                actions.sendDetails(value)
                Unit
            }
            1 -> {
                (first as AssistantActions).tap(second as QuickButton)
                Unit
            }
            2 -> {
                val number = second as String
                val activity = first as CallActivity
                try {
                    activity.startActivity(CentralPhoneRules.dialIntent(number))
                } catch (e: ActivityNotFoundException) {
                    // If no app can handle the dial intent, the branch returns early, so the call
                    // screen is neither dismissed nor finished and the guard stays on it.
                    return Unit
                }
                // Dismissal and finish run only after the dialer activity was started.
                CallController.dismiss(activity)
                activity.finish()
                Unit
            }
            3 -> {
                val state = second as MutableState<*>
                (first as Executor).execute(FaceCameraLambda3(state, 1))
                Unit
            }
            4 -> {
                // The running flag is read before expiring the credentials and handed to expire
                // with a null first argument; the status broadcast follows the expiry.
                val running = LocationDuty.running.get()
                (first as GuardCredentialStore).expire(null, running)
                (second as DutyLocationService).broadcastStatus("Sesión cerrada")
                Unit
            }
            5 -> {
                val activity = first as ResidentSosAlarmActivity
                val dispatchId = second as String
                val intent = Intent(activity, MainActivity::class.java)
                // With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity in the task has the
                // activities above it cleared and receives this intent instead of a new instance
                // being created.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("scg.push.screen", "DispatchInbox")
                // The same dispatch id is stored under both keys, so code reading either key finds
                // it.
                intent.putExtra("scg.push.dispatchId", dispatchId)
                intent.putExtra("scg.residentSos.dispatchId", dispatchId)
                activity.startActivity(intent)
                activity.finish()
                Unit
            }
            6 -> {
                // Fetches the inbox once and keeps the dispatches for later calls.
                val cache = first as Ref.ObjectRef<List<DispatchDto>?>
                // A list already in the cache is returned without a network call. Otherwise a
                // non-Ok result, a null body or a null dispatch list returns null and leaves the
                // cache empty, so the next call retries.
                cache.element ?: run {
                    val ok = (second as GuardApiClient).getDispatchInbox() as? ApiResult.Ok<*> ?: return null
                    val response = ok.value as DispatchInboxResponse? ?: return null
                    val dispatches = response.dispatches ?: return null
                    // Only a non-null list is stored; an empty list still counts as cached and
                    // stops later fetches.
                    cache.element = dispatches
                    dispatches
                }
            }
            7 -> {
                (first as DocumentCameraRequest).onCancel()
                (second as () -> Unit)()
                Unit
            }
            8 -> {
                // The permission is checked again on each call, so the state follows a grant or
                // revoke made since the last check.
                val granted = ContextCompat.checkSelfPermission(first as Context, "android.permission.CAMERA") ==
                    PackageManager.PERMISSION_GRANTED
                (second as MutableState<Boolean>).value = granted
                Unit
            }
            9 -> {
                val context = first as Context
                // The asked flag is written with apply, which persists in the background, before
                // the permission dialog is launched, so it is recorded whatever the guard answers.
                context.getSharedPreferences("guard_camera_access", Context.MODE_PRIVATE).edit()
                    .putBoolean("asked", true).apply()
                (second as ManagedActivityResultLauncher<String, Boolean>).launch("android.permission.CAMERA")
                Unit
            }
            10 -> {
                (first as SharedPreferences)
                    .unregisterOnSharedPreferenceChangeListener(second as SharedPreferences.OnSharedPreferenceChangeListener)
                Unit
            }
            11 -> {
                (first as AtomicReference<Call?>).get()?.cancel()
                (second as Job).cancel(null)
                Unit
            }
            12 -> {
                (first as (AuthMethod) -> Unit)(second as AuthMethod)
                Unit
            }
            13 -> {
                (second as MutableState<DispatchDto?>).value = first as DispatchDto
                Unit
            }
            14 -> {
                val wire = (second as DocType).wire
                (first as (String) -> Unit)(wire)
                Unit
            }
            15 -> {
                // The callback runs with false only when an SOS has been recorded as last;
                // otherwise nothing happens.
                if ((first as DutyUiState).sos.last != null) {
                    (second as (Boolean) -> Unit)(false)
                }
                Unit
            }
            16 -> {
                (first as (LocationFix) -> Unit)(second as LocationFix)
                Unit
            }
            17 -> {
                val application = first as Application
                CoroutineScope(SupervisorJob() + Dispatchers.Default)
                val client = IntegrityClient()
                application.applicationContext
                client
            }
            18 -> {
                // Reads the view model's current state at call time. The result is true only when
                // the ask is Waiting with the same request id; any other ask gives null compared
                // with a String, which is false.
                val ask = (first as DutyViewModel)._state.value.overrideAsk
                val waiting = ask as? OverrideAsk.Waiting
                waiting?.requestId == second as String
            }
            19 -> {
                val hit = second as HouseholdHit.Person
                (first as (HouseholdUnit, HouseholdPerson, Any?) -> Unit)(hit.unit, hit.person, null)
                Unit
            }
            20 -> {
                val actions = first as LogbookActions
                val day = second as PastDay
                // A past day flagged as yesterday maps to DayChoice.Yesterday whatever its day
                // value; every other day maps to On with that day.
                val choice = if (day.yesterday) DayChoice.Yesterday else DayChoice.On(day.day)
                actions.showDay(choice)
                Unit
            }
            21 -> {
                (first as LogbookActions).addNote(second as LogbookRow, LogbookNoteKind.Exit, "", null)
                Unit
            }
            22 -> {
                (first as (SiteUnit, Boolean) -> Unit)(second as SiteUnit, true)
                Unit
            }
            23 -> {
                val actions = first as OverrideActions
                val value = (second as MutableState<String>).value
                actions.request(value)
                Unit
            }
            24 -> {
                (first as PatrolPointActions).submitReason((second as MutableState<String>).value)
                Unit
            }
            25 -> {
                (first as ResidentSosActions).acknowledge((second as ResidentSosAlert).dispatchId)
                Unit
            }
            26 -> {
                (first as RoundPickActions).pick((second as PatrolRoute).id)
                Unit
            }
            27 -> {
                val key = (second as ExpectedStay).key
                (first as (String) -> Unit)(key)
                Unit
            }
            28 -> {
                val id = (second as TaskCardItem).task.id
                (first as (String) -> Unit)(id)
                Unit
            }
            else -> {
                // Any id not listed above, including negative ones, lands here and must carry a
                // CoroutineScope and a LazyListState.
                val state = second as LazyListState
                (first as CoroutineScope).launch {
                    // animateScrollToItem suspends, so it runs in a launched coroutine and invoke
                    // returns Unit before the scroll to the top finishes.
                    state.animateScrollToItem(0)
                }
                Unit
            }
        }
    }
}
