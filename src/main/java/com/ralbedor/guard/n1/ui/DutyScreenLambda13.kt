/*
 * Multiplexes many zero-argument click handlers in one class, choosing the branch by classId and
 * casting the three untyped slots as that branch requires. The four-argument constructor swaps its
 * two state parameters, so callers list them in the opposite order from the slots. Most branches
 * hide or reset a MutableState and then call an actions object or function. Some branches instead
 * work directly with Android services: notifications, settings intents, camera permission, the
 * clipboard and shared preferences. Any id above 23 falls to the last branch, which asks for
 * yesterday's history.
 */
package com.ralbedor.guard.n1.ui

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.ui.platform.AndroidClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.startup.StartupException
import com.ralbedor.guard.n1.api.DispatchDto
import com.ralbedor.guard.n1.assistant.AssistantStep
import com.ralbedor.guard.n1.assistant.AssistantViewModel
import com.ralbedor.guard.n1.assistant.SaveOutcome
import com.ralbedor.guard.n1.day.DayChoice
import com.ralbedor.guard.n1.parcel.CourierCompany
import com.ralbedor.guard.n1.parcel.CourierDraft
import com.ralbedor.guard.n1.porter.ExpectedStay
import com.ralbedor.guard.n1.porter.HistoryAsk
import com.ralbedor.guard.n1.porter.HistorySpan
import com.ralbedor.guard.n1.porter.HouseholdEdit
import com.ralbedor.guard.n1.porter.PorterInsideRow
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.residentsos.ResidentSosAlarmAcknowledge
import com.ralbedor.guard.n1.residentsos.ResidentSosAlarmActivity
import com.ralbedor.guard.n1.residentsos.ResidentSosAlert
import com.ralbedor.guard.n1.sync.AppUpdate
import com.ralbedor.guard.n1.threads.MessageUi
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.VoiceNotes
import com.ralbedor.guard.n1.ui.simple.ChatView
import com.ralbedor.guard.n1.ui.simple.GatePage
import com.ralbedor.guard.n1.ui.simple.Picking
import com.ralbedor.guard.n1.ui.simple.RondaActions
import com.ralbedor.guard.n1.ui.simple.SettingsActions
import kotlinx.coroutines.launch
import java.time.LocalDate

class DutyScreenLambda13(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val classId: Int,
) : () -> Any? {

    /**
     * state1 becomes second and state becomes third; the branches that use both (4-style hide
     * flags, 12, 16, 20) read them in that swapped order.
     */
    constructor(
        first: Any?,
        state: MutableState<Any?>,
        state1: MutableState<Any?>,
        classId: Int,
    ) : this(first, state1, state, classId)

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val state = first as DutyUiState
                val actions = second as RondaActions
                // Ordinal 0 starts a round unless the screen is busy, 1 opens the QR scanner and 2
                // does nothing. In every case that does not throw, the place still moves to
                // Patrol.
                when (rondaTap(state).ordinal) {
                    0 -> if (!state.busy) actions.start.invoke()
                    1 -> actions.toggleQr.invoke(true)
                    2 -> {}
                    else -> throw StartupException(false)
                }
                (third as MutableState<Any?>).value = DutyPlace.Patrol
            }

            1 -> {
                val drafted = third as AssistantStep.Drafted
                val model = second as AssistantViewModel
                // A failure that asks for a redraft returns the text to the Note step. Otherwise
                // the same Drafted step is set again and saved once more.
                if ((first as SaveOutcome.Failed).redraft) {
                    model.step(
                        AssistantStep.Note(drafted.text),
                    )
                } else {
                    model.step(drafted)
                    model.save()
                }
            }

            2 -> {
                val activity = first as ResidentSosAlarmActivity
                val s = third as String
                val systemService =
                    activity.getSystemService(NotificationManager::class.java)
                // The notification id is the hashCode of "resident-sos:" plus third, so only a
                // notification posted under that exact key string is removed; a missing
                // NotificationManager skips the cancel.
                systemService?.cancel(("resident-sos:" + s).hashCode())
                // The acknowledgement runs in the activity's lifecycleScope, so it is cancelled if
                // the activity is destroyed before it finishes.
                activity.lifecycleScope.launch(
                    block = ResidentSosAlarmAcknowledge(
                        activity,
                        second as String,
                        s,
                    ),
                )
            }

            // The dialog state is cleared first, and then the dispatch is reported with the
            // literal "cancel".
            3 -> {
                (third as MutableState<Any?>).value = null
                (first as Function2<DispatchDto, String, Any?>).invoke(second as DispatchDto, "cancel")
            }

            4 -> {
                // Cancelling only applies while the SOS is still confirming; the flag in third is
                // set false in every case.
                if ((first as DutyUiState).sos.step is SosStep.Confirming) {
                    (second as SosActions).cancel.invoke()
                }
                (third as MutableState<Any?>).value = false
            }

            5 -> {
                (third as MutableState<Any?>).value = AppUpdate.required(first as Context)
                val sharedPreferences =
                    (first as Context).getSharedPreferences("scg_app_update", 0)
                // A missing key yields null, which makes the flag false. The flag is true only
                // when a stored code exists and is greater than the fixed constant 467778.
                val i =
                    if (sharedPreferences.contains("latest_app_version_code")) {
                        sharedPreferences.getInt("latest_app_version_code", 0)
                    } else {
                        null
                    }
                (second as MutableState<Any?>).value = i != null && 467778 < i
            }

            // Hides first, then passes on the text of the current HandoverNote held in second.
            6 -> {
                (third as MutableState<Any?>).value = false
                (first as Function1<String, Any?>).invoke(((second as MutableState<Any?>).value as HandoverNote).text)
            }

            7 -> {
                (third as MutableState<Any?>).value = first as String
                // The session id is recorded in the shared set before the settings screen opens,
                // so it counts as asked even if the user backs out.
                fullScreenAskedSessions.add(first as String)
                val packageName = (second as Context).packageName
                (second as Context).startActivity(
                    Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT")
                        .setData(Uri.parse("package:$packageName")),
                )
            }

            8 -> {
                // A result of 0 means PERMISSION_GRANTED; otherwise the launcher requests the
                // camera permission instead of opening the photo action.
                if (ContextCompat.checkSelfPermission(
                        first as Context,
                        "android.permission.CAMERA",
                    ) == 0
                ) {
                    (second as IncidentPhotoActions).open.invoke()
                } else {
                    (third as ManagedActivityResultLauncher<String, *>).launch(
                        "android.permission.CAMERA",
                    )
                }
            }

            9 -> {
                // Toggle: tapping the unit already selected passes "" to clear the selection, and
                // any other unit passes its id.
                val unit = third as SiteUnit
                (first as Function1<String, Any?>).invoke(
                    if ((second as String?) == unit.id) "" else unit.id,
                )
            }

            10 -> {
                (first as ResidentSosActions).action.invoke(
                    (second as ResidentSosAlert).dispatchId,
                    (third as ResidentSosButton).key,
                )
            }

            11 -> {
                (first as Function1<String, Any?>).invoke((second as ExpectedStay).key)
                (third as MutableState<Any?>).value = false
            }

            12 -> {
                // Cycle to the next playback rate, wrapping around at the end
                val rate = first as ParcelableSnapshotMutableFloatState
                val rates = VoiceNotes.RATES
                // indexOf returns -1 for a rate not in the list, so an unknown rate also restarts
                // at the first entry. For example, with three rates and the last one current, (2 +
                // 1) % 3 gives 0.
                rate.floatValue = (rates[(rates.indexOf(rate.floatValue) + 1) % rates.size] as Number).toFloat()
                val player = (third as MutableState<Any?>).value as MediaPlayer?
                if (player != null && (second as MutableState<Any?>).value as Boolean) {
                    voicePlayerApplyRate(rate, player)
                }
            }

            13 -> {
                (third as MutableState<Any?>).value = false
                (first as ThreadActions).sendLocation.invoke(second as ThreadRef)
            }

            // The message text is copied as an AnnotatedString, and third runs afterwards.
            14 -> {
                (first as AndroidClipboardManager).setText(
                    AnnotatedString((second as MessageUi).text),
                )
                (third as Function0<*>).invoke()
            }

            // Hides, then selects the specific date in second wrapped as DayChoice.On.
            15 -> {
                (third as MutableState<Any?>).value = false
                (first as Function1<DayChoice.On, Any?>).invoke(DayChoice.On(second as LocalDate))
            }

            // Stores the string in third and sets second to false.
            16 -> {
                (third as MutableState<String?>).value = first as String
                (second as MutableState<Any?>).value = false
            }

            // Copies the draft with only the company replaced; a null third clears the company.
            17 -> {
                (first as Function1<CourierDraft, Any?>).invoke(
                    (second as CourierDraft).copy(company = third as CourierCompany?),
                )
            }

            // Opens the unit's thread by id and label, then resets the chat view to its list.
            18 -> {
                val unit = second as SiteUnit
                (first as ThreadActions).openUnit.invoke(
                    ThreadRef.Unit(unit.id),
                    unit.label,
                )
                (third as MutableState<Any?>).value = ChatView.List
            }

            // The row's key is read before checkout, and third is cleared first.
            19 -> {
                (third as MutableState<Any?>).value = null
                (first as PorteriaActions).checkout.invoke((second as PorterInsideRow).key)
            }

            // After dismissing the pass, the entry flow restarts at the Rut step on the Entry
            // page.
            20 -> {
                (first as PorteriaActions).dismissPass.invoke()
                (third as MutableState<Any?>).value = EntryStep.Rut
                (second as MutableState<Any?>).value = GatePage.Entry
            }

            21 -> {
                (first as HouseholdActions).undo.invoke((second as HouseholdEdit).clientId)
                (third as MutableState<Any?>).value = null
            }

            22 -> {
                // A null first signs out immediately; otherwise third is set to true and sign-out
                // is not called here.
                if (first as String? == null) {
                    (second as SettingsActions).signOut.invoke()
                } else {
                    (third as MutableState<Any?>).value = true
                }
            }

            23 -> {
                // Same permission check as branch 8, but here the launcher is in second and a
                // grant only sets third to true.
                if (ContextCompat.checkSelfPermission(
                        first as Context,
                        "android.permission.CAMERA",
                    ) == 0
                ) {
                    (third as MutableState<Any?>).value = true
                } else {
                    (second as ManagedActivityResultLauncher<String, *>).launch(
                        "android.permission.CAMERA",
                    )
                }
            }

            else -> {
                (third as MutableState<Any?>).value = Picking.None
                (first as Function1<HistoryAsk, Any?>).invoke((second as HistoryAsk).copy(range = HistorySpan.Yesterday))
            }
        }
        // Every branch returns Unit, including the fallback, which resets picking to None and asks
        // for yesterday's history.
        return Unit
    }
}
