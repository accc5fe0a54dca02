package com.ralbedor.guard.n1.ui

import android.app.Application
import com.ralbedor.guard.n1.location.DutyLocationService
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.face.FacePolicy
import com.ralbedor.guard.n1.location.LocationDuty
import com.ralbedor.guard.n1.outbox.OutboxLogic
import com.ralbedor.guard.n1.session.GuardProfile
import com.ralbedor.guard.n1.session.SignOutNotice

/**
 * Reads the durable startup state for a profile. Every disk read is wrapped in runCatching, so a
 * failed read yields null, or Off for the face policy, instead of throwing.
 */
internal suspend fun DutyViewModel.loadStartupDisk(
    profile: GuardProfile?,
): StartupDisk {
    val off = FacePolicy.Off
    if (profile == null) {
        // Signed out. Each cleanup is run on its own, so one failure
        // does not block the others.
        runCatching {
            // listFiles returns null when the directory is missing, so nothing is deleted then.
            savedShifts.dir.listFiles()?.forEach { it.delete() }
        }
        runCatching { facePolicies.prefs.edit().clear().apply() }
        runCatching { faceAttachments.dir.listFiles()?.forEach { it.delete() } }
        val saved = runCatching { LocationDuty.saved(getApplication<Application>()) }.getOrNull()
        // An active session with a sign-out notice expires the
        // credentials. The saved duty's account is passed on only when
        // the saved duty is that session and the notice is an expiry.
        val s = _state.value
        val driven = s.session
        val forcedOut = credentials.signOutNotice.value
        if (driven is DutySession.Active && forcedOut != null) {
            val closedOut =
                saved?.takeIf {
                    // A saved duty from another session never hands its account on; expire then
                    // gets null.
                    it.sessionId == driven.serverSessionId &&
                        (
                            forcedOut == SignOutNotice.SessionExpired ||
                                forcedOut == SignOutNotice.SessionExpiredOnDuty
                        )
                }
            // Runs for any active session with a notice; only the account argument depends on the
            // match.
            credentials.expire(closedOut?.accountId, true)
        }
        // Stop the location service unless the saved duty belongs to the
        // credentials' duty account.
        if (saved == null || saved.accountId != credentials.dutyAccountId()) {
            DutyLocationService.stop(getApplication<Application>())
        }
        // Signed out: nothing is restored and face disclosure is Off.
        return StartupDisk(
            pendingOut = null,
            openDuty = null,
            savedIn = null,
            savedShifts = null,
            resumed = null,
            resumedRoute = null,
            facePolicy = off,
        )
    }

    val accountId = profile.accountId
    // A pending clock-out of this account takes precedence: while it is
    // present, neither the saved duty nor the enter-duty record is read.
    val pendingCo =
        runCatching { pendingClockOuts.read(accountId) }.getOrNull()?.let { p ->
            if (p.siteId.isNotBlank() && p.serverSessionId.isNotBlank() &&
                p.accountId.isNotBlank() && p.accountId == accountId
            ) {
                DutySession.ClockOutPending(p.siteId, p.serverSessionId, p.actedAt)
            } else {
                null
            }
        }
    val activeDuty =
        if (pendingCo == null) {
            // Only this account's saved duty.
            runCatching { LocationDuty.saved(getApplication<Application>()) }
                .getOrNull()
                ?.takeIf { it.accountId == accountId }
        } else {
            null
        }
    // Without a duty the location service is stopped; with one, it is
    // marked running again while a saved duty exists.
    if (activeDuty == null) {
        DutyLocationService.stop(getApplication<Application>())
    } else {
        if (LocationDuty.saved(getApplication<Application>()) != null) {
            LocationDuty.running.set(true)
        }
    }
    val enterDuty =
        if (pendingCo == null) {
            runCatching { enterDutyEvents.read(accountId) }.getOrNull()
        } else {
            null
        }
    // The saved-shift cache is account-scoped: this reads only this
    // account's file.
    val shifts = runCatching { savedShifts.read(accountId) }.getOrNull()
    // The enter-duty record counts only when there is no saved duty and
    // it carries no override reason.
    val claimableEnterDuty =
        enterDuty?.takeIf {
            activeDuty == null && it.overrideReason == null
        }
    // Looked up only for a claimable enter-duty record; otherwise null.
    val immediateReleasedSession =
        claimableEnterDuty?.let { OutboxLogic.releasedSession(getApplication<Application>(), it) }
    val restoredPatrol =
        if (activeDuty == null && claimableEnterDuty == null) {
            null
        } else {
            runCatching { patrolStore.read(accountId) }.getOrNull()
        }
    val recoveredPatrol =
        restoredPatrol?.takeIf { session ->
            val siteId = session.siteId
            val dutySessionId = session.dutySessionId
            if (activeDuty != null) {
                // Bind patrol recovery to the whole duty identity: session
                // and site.
                dutySessionId == activeDuty.sessionId && siteId == activeDuty.siteId
            } else {
                // Restore the patrol only for the enter-duty record's site,
                // held for its shift or for its released session.
                siteId == claimableEnterDuty?.siteId &&
                    (
                        session.heldForShiftId == claimableEnterDuty.shiftId ||
                            (immediateReleasedSession != null && dutySessionId == immediateReleasedSession)
                        )
            }
        }
    // Only a saved duty drops a mismatched round; a round that fails the enter-duty match stays
    // stored.
    if (activeDuty != null && restoredPatrol != null && recoveredPatrol == null) {
        // The saved patrol does not match the duty: drop the round.
        forgetRound(accountId)
    }
    val savedRoute =
        recoveredPatrol?.let { session ->
            SosStep.savedRoundRoute(session, runCatching { routeStore.read(accountId, session.siteId) }.getOrNull())
        }
    // The face policy is account-scoped; when it cannot be read it is Off.
    val faceDisclosure = runCatching { facePolicies.read(accountId) }.getOrElse { off }
    return StartupDisk(
        pendingOut = pendingCo,
        openDuty = activeDuty,
        savedIn = enterDuty,
        savedShifts = shifts,
        resumed = recoveredPatrol,
        resumedRoute = savedRoute,
        facePolicy = faceDisclosure,
    )
}
