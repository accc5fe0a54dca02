package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.duty.AssignedShiftRules
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.duty.isCancelled
import com.ralbedor.guard.n1.session.GuardProfile
import com.ralbedor.guard.n1.session.SessionSite
import com.ralbedor.guard.n1.session.SessionSiteRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import java.time.OffsetDateTime

/**
 * Loads the guard's shifts and sites for the duty screen.
 *
 * Shifts and sites are fetched together on IO, the profile is narrowed to the
 * sites it may use, and the screen state gets the shift to enter, the visible
 * shifts, the session site and its options. Every step stops if the guard
 * signed out meanwhile.
 */
internal class DutyViewModelLoadSessionSite(
    private val model: DutyViewModel,
    private val profile: GuardProfile,
) {
    suspend fun run() {
        val (shifts, sites) = withContext(Dispatchers.IO) { model.fetchShiftsAndSites() }
        // The guard may have signed out during the fetch, so stop before touching any state.
        if (!model.stillSignedIn(profile)) return
        // A failed fetch keeps the last good shifts answer.
        if (shifts is ApiResult.Ok) model.lastShiftsAnswer = shifts.value

        // Narrow the profile to the sites it may use; nothing loads when that fails.
        val narrowed = model.applySites(profile, sites) ?: return
        // This runs only after narrowing succeeded.
        model.applyFacePolicy(profile, sites)
        // A shift can point at a site the narrowed profile does not contain yet;
        // fetch the sites once more so such a shift is not dropped.
        val narrowedProfile = if (
            sites is ApiResult.Ok &&
            shifts is ApiResult.Ok &&
            shifts.value.any { it.siteId.isNullOrBlank() || it.siteId !in narrowed.siteIds }
        ) {
            val refreshed = withContext(Dispatchers.IO) { model.refetchSite() }
            if (!model.stillSignedIn(profile)) return
            // Narrowing starts from the already narrowed profile, and a failed retry stops the
            // whole load.
            model.applySites(narrowed, refreshed) ?: return
        } else {
            narrowed
        }
        // This gets the full profile; the site filter is applied below.
        val shown = withContext(Dispatchers.IO) { model.buildShown(shifts, profile) }
        if (!model.stillSignedIn(profile)) return
        if (shown != null) {
            val activeShiftId = (model._state.value.session as? DutySession.Active)?.shiftId
            val shownShifts = shown.shifts
            val now = OffsetDateTime.now()
            val finished = model._state.value.finishedShiftIds
            // The shift in progress wins; otherwise the next shift to enter.
            // Either one counts only when its site is in the narrowed profile.
            val assigned = (
                shownShifts.firstOrNull { it.id == activeShiftId && !isCancelled(it) }
                    ?: AssignedShiftRules.toEnter(shownShifts, now, finished)
                )?.takeIf { !it.siteId.isNullOrBlank() && it.siteId in narrowedProfile.siteIds }
            model._state.update { current ->
                // A shift that is not listed yet makes a "no new shifts" notice stale.
                val statusMessage = if (shown.shifts.any { shift -> current.myShifts.none { it.id == shift.id } }) {
                    // Only the "no new shifts" notice is dropped; any other message stays.
                    current.statusMessage?.takeUnless { it.startsWith("Sin turnos nuevos") }
                } else {
                    current.statusMessage
                }
                val updated = current.copy(
                    statusMessage = statusMessage,
                    assignedShift = assigned,
                    myShifts = shown.shifts.filter {
                        !it.siteId.isNullOrBlank() && it.siteId in narrowedProfile.siteIds
                    },
                    guardFacts = shown.read,
                )
                updated.copy(
                    errorMessage = when {
                        // While a clock-out or unconfirmed clock-in is pending, its error stays
                        // visible.
                        current.session is DutySession.ClockOutPending -> current.errorMessage
                        current.session is DutySession.ClockInUnconfirmed -> current.errorMessage
                        // The shift error shows only when both the fetch and the read failed.
                        shifts is ApiResult.Err && shown.read is ShiftsRead.Failed ->
                            GuardErrorText.sentence(GuardOp.Shift, shifts.status, shifts.message)
                        // This uses the updated state, so it sees the new shift list.
                        assigned == null -> noShiftError(updated)
                        else -> current.errorMessage
                    },
                )
            }
        }

        val remote = withContext(Dispatchers.IO) { model.fetchRemoteSites() }
        val sited = withContext(Dispatchers.IO) { model.listSites(remote, profile) }
        if (!model.stillSignedIn(profile)) return
        // If nothing was shown, this is the assigned shift from before this load.
        val current = model._state.value.assignedShift
        val shiftNames = SessionSiteRules.namesOf(shown?.shifts)
        if (sited != null) {
            model._state.update { state ->
                val assignedSiteId = current?.siteId ?: state.site?.id
                // The session site has to be the assigned shift's site when there is one.
                val resolved = SessionSiteRules.resolve(
                    narrowedProfile.siteIds,
                    sited,
                    assignedSiteId,
                    shiftNames,
                )?.takeIf { site -> current?.let { shift -> site.id == shift.siteId } ?: true }
                state.copy(
                    site = resolved,
                    siteOptions = SessionSiteRules.options(
                        narrowedProfile.siteIds,
                        sited,
                        shiftNames,
                    ),
                    sitesFromPhone = state.sitesFromPhone || remote is ApiResult.Err,
                    errorMessage = when {
                        state.session is DutySession.ClockOutPending -> state.errorMessage
                        state.session is DutySession.ClockInUnconfirmed -> state.errorMessage
                        current == null -> noShiftError(state)
                        resolved != null && resolved.geofence == null ->
                            "Radio no disponible para ${resolved.label}"
                        resolved != null -> null
                        else -> "No tienes un turno asignado."
                    },
                )
            }
        } else if (remote is ApiResult.Err && remote.status != 401) {
            // Sites without a name take the name the shifts give them.
            model._state.update { state ->
                fun resolved(site: SessionSite?): SessionSite? = site
                    ?.takeIf { it.name.isNullOrBlank() }
                    ?.let { SessionSite(it.id, shiftNames[it.id], it.geofence) }
                    ?: site
                state.copy(
                    site = resolved(state.site),
                    siteOptions = state.siteOptions.map { resolved(it) ?: it },
                    errorMessage = GuardErrorText.sentence(GuardOp.Site, remote.status, remote.message),
                )
            }
        }
        // This is reached whether or not sites were listed; only a sign-out leaves loading on.
        model._state.update {
            it.copy(loadingSites = false)
        }
        // This runs after the site update above.
        model.refreshFence(model._state.value.lastFix)
        // Rounds are saved only for an assigned shift that has a site.
        current?.siteId?.let { model.saveSiteRounds(profile, it) }
    }
}
