/*
 * A no-argument callback that packs many small UI actions into one class: classId chooses the
 * action, and the two untyped slots $t and $state hold what it acts on. Most cases cast those
 * slots, call a handler or update a state, and return Unit. Cases 1 and 24 instead return a new
 * MutableState built with neverEqualPolicy, so every later write notifies readers even when the
 * value is unchanged. Each caller must pair a classId with slot values of the matching types,
 * because a mismatch shows only as a ClassCastException when invoked.
 */
package com.ralbedor.guard.n1.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import com.ralbedor.guard.n1.incident.CentralPhoneRules
import com.ralbedor.guard.n1.incident.IncidentTypeChoice
import com.ralbedor.guard.n1.map.MapLayer
import com.ralbedor.guard.n1.parcel.ParcelDeskGroup
import com.ralbedor.guard.n1.porter.AuthorizedVisitRow
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.ExpectedStay
import com.ralbedor.guard.n1.porter.GateResolution
import com.ralbedor.guard.n1.porter.HouseholdChange
import com.ralbedor.guard.n1.porter.HouseholdFields
import com.ralbedor.guard.n1.porter.HouseholdOp
import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.porter.PorterInsideRow
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.porter.Suggestion
import com.ralbedor.guard.n1.resident.ResidentRequestRow
import com.ralbedor.guard.n1.threads.LocationUi
import com.ralbedor.guard.n1.threads.SearchHit
import com.ralbedor.guard.n1.threads.ThreadMaps
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.ThreadSummaryUi
import com.ralbedor.guard.n1.ui.simple.GatePage
import com.ralbedor.guard.n1.ui.simple.GateShortcut
import com.ralbedor.guard.n1.ui.simple.InsideView
import com.ralbedor.guard.n1.ui.simple.ItemEditor
import com.ralbedor.guard.n1.ui.simple.`MensajesRoute$lambda$8`
import com.ralbedor.guard.n1.ui.simple.MoreDestination
import com.ralbedor.guard.n1.ui.simple.NavDestination
import com.ralbedor.guard.n1.ui.simple.ParcelStep
import com.ralbedor.guard.n1.ui.simple.ParcelView
import com.ralbedor.guard.n1.ui.simple.RoundMapUi
import com.ralbedor.guard.n1.ui.simple.SettingsActions
import com.ralbedor.guard.n1.ui.simple.requireWords

class VisitFormLambda35(
    private val classId: Int,
    @JvmField val `$t`: Any?,
    @JvmField val `$state`: Any?,
) : () -> Any? {

    /**
     * The state parameter lands in $t and value lands in $state. That way a MutableState-first
     * call still fits cases such as 0, 20 and the last one, which read $t as a MutableState.
     */
    constructor(
        classId: Int,
        state: MutableState<Any?>,
        value: Any?,
    ) : this(classId, state as Any?, value)

    override fun invoke(): Any? {
        // Any classId above 28 falls to the last branch, which sets the flag in $t to false and
        // then signs out.
        when (classId) {
            0 -> {
                val focus = `$state` as FocusRequester
                (`$t` as MutableState<Any?>).value = ""
                // Any failure while requesting focus is swallowed, so the text stays cleared even
                // when focus cannot move.
                try {
                    focus.requestFocus()
                } catch (e: Throwable) {
                }
                return Unit
            }
            // Seeds a fresh state with the draft returned for the thread reference held in $state.
            1 -> return mutableStateOf(
                (`$t` as ThreadActions).draft(`$state` as ThreadRef),
                neverEqualPolicy(),
            )
            2 -> {
                val ctx = `$t` as Context
                val center = `$state` as LocationUi
                // The coordinate string from ThreadMaps.coords fills both the point and the q
                // parameter of the geo URI.
                val geo = Uri.parse("geo:${ThreadMaps.coords(center)}?q=${ThreadMaps.coords(center)}")
                // FLAG_ACTIVITY_NEW_TASK lets the activity start from a Context that is not an
                // Activity.
                val intent = Intent(Intent.ACTION_VIEW, geo).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    ctx.startActivity(intent)
                    return Unit
                } catch (e: ActivityNotFoundException) {
                    // No maps app: open the Google Maps web link instead.
                }
                // The web fallback swallows any failure, so the callback returns Unit whether or
                // not anything opened.
                try {
                    val web = Uri.parse("https://www.google.com/maps/search/?api=1&query=${ThreadMaps.coords(center)}")
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, web).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Throwable) {
                }
                return Unit
            }
            3 -> {
                (`$t` as (Long?) -> Unit)((`$state` as SearchHit).seq)
                return Unit
            }
            4 -> {
                (`$t` as (String) -> Unit)((`$state` as GateResolution.Expected).visit.id)
                return Unit
            }
            5 -> {
                (`$t` as (String) -> Unit)((`$state` as AuthorizedVisitRow).visit.id)
                return Unit
            }
            6 -> {
                // The lower bound of the range depends on $state: a non-null string gives 0..3,
                // and null gives 1..3.
                requireWords(`$t` as String?, (if (`$state` as String? != null) 0 else 1)..3, "La confirmación")
                return Unit
            }
            // Copies the minute count of an ExpectedStay.Minutes into the int state; any other
            // ExpectedStay subtype in $t fails the cast.
            7 -> {
                (`$state` as MutableIntState).intValue =
                    (`$t` as ExpectedStay.Minutes).minutes
                return Unit
            }
            8 -> {
                (`$t` as (InsideView) -> Unit)(`$state` as InsideView)
                return Unit
            }
            9 -> {
                (`$t` as (String) -> Unit)("")
                (`$state` as FocusRequester).requestFocus()
                return Unit
            }
            10 -> {
                // Moves on to the details step only when a unit is chosen; with null, the step
                // stays as it is.
                if (`$state` as SiteUnit? != null) {
                    (`$t` as MutableState<Any?>).value = ParcelStep.Details
                }
                return Unit
            }
            11 -> {
                (`$t` as (String) -> Unit)((`$state` as ParcelDeskGroup).key)
                return Unit
            }
            12 -> {
                (`$t` as (ParcelView) -> Unit)(`$state` as ParcelView)
                return Unit
            }
            13 -> {
                (`$t` as (NavDestination) -> Unit)(`$state` as NavDestination)
                return Unit
            }
            14 -> {
                (`$t` as (MoreDestination) -> Unit)(`$state` as MoreDestination)
                return Unit
            }
            15 -> {
                val sheetOpen = `$t` as MutableState<Any?>
                // When the check on the sheet state returns true, only the sheet is closed.
                // Otherwise the open unit is closed.
                if (`MensajesRoute$lambda$8`(sheetOpen)) {
                    sheetOpen.value = false
                } else {
                    (`$state` as ThreadActions).closeUnit()
                }
                return Unit
            }
            16 -> {
                val row = `$state` as ThreadSummaryUi
                (`$t` as ThreadActions).openUnit(row.ref, row.label)
                return Unit
            }
            17 -> {
                (`$t` as (String) -> Unit)((`$state` as ResidentRequestRow).key)
                return Unit
            }
            18 -> {
                (`$t` as (GateShortcut) -> Unit)(`$state` as GateShortcut)
                return Unit
            }
            19 -> {
                (`$t` as (Suggestion) -> Unit)(`$state` as Suggestion)
                return Unit
            }
            20 -> {
                (`$state` as PorteriaActions).dismissPass()
                (`$t` as MutableState<Any?>).value = GatePage.Home
                return Unit
            }
            21 -> {
                (`$t` as MutableState<Any?>).value = `$state` as PorterInsideRow
                return Unit
            }
            22 -> {
                val row2 = `$state` as PorterInsideRow
                (`$t` as (String, String) -> Unit)(row2.unitId, row2.unitLabel)
                return Unit
            }
            23 -> {
                (`$t` as (String) -> Unit)((`$state` as IncidentTypeChoice).key)
                return Unit
            }
            24 -> {
                // The document number is Rut-formatted only when the type is Rut; a null person or
                // a null number seeds an empty string.
                var seed = (`$t` as HouseholdFields.Person?)?.docNumber
                if (seed != null && (`$state` as DocType) == DocType.Rut) {
                    seed = Rut.format(seed)
                }
                return mutableStateOf(seed ?: "", neverEqualPolicy())
            }
            25 -> {
                // Builds a Remove change for the edited item, carrying its current value and null
                // in the fourth position.
                val edit = `$state` as ItemEditor
                (`$t` as (HouseholdChange) -> Unit)(
                    HouseholdChange(
                        edit.unitId,
                        HouseholdOp.Remove,
                        edit.itemId,
                        null,
                        edit.current,
                    ),
                )
                return Unit
            }
            26 -> {
                val ctx = `$t` as Context
                val hotline = `$state` as String
                // Only ActivityNotFoundException is ignored, which leaves the tap without effect
                // when no dialler exists; any other failure is rethrown.
                runCatching { ctx.startActivity(CentralPhoneRules.dialIntent(hotline)) }.getOrElse { e ->
                    if (e !is ActivityNotFoundException) throw e
                }
                return Unit
            }
            27 -> {
                (`$t` as HouseholdActions).discardRefused((`$state` as HouseholdUnit).unitId)
                return Unit
            }
            28 -> {
                (`$t` as RoundMapUi).layer = `$state` as MapLayer
                return Unit
            }
            else -> {
                (`$t` as MutableState<Any?>).value = false
                (`$state` as SettingsActions).signOut()
                return Unit
            }
        }
    }
}
