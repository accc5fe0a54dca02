package com.ralbedor.guard.n1.ui

import android.app.Application
import android.app.NotificationManager
import android.service.notification.StatusBarNotification
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

internal suspend fun DutyViewModel.onDutySite(
    prevSite: Ref.ObjectRef<String?>,
    siteId: String?,
) {
    // True only when moving from a site to none, never on an initial null.
    val leftSite = prevSite.element != null && siteId == null
    // Recorded before the site branch, which suspends in collectLatest until cancelled.
    prevSite.element = siteId
    if (siteId != null) {
        // Poll the dispatch inbox while a site is set; collectLatest restarts the poll whenever
        // the live push state changes and stops it when the site changes.
        inboxLive.collectLatest { live -> pollDispatches(live) }
        return
    }
    // No site: empty the inbox lists and reset the server link.
    _state.update {
        it.copy(
            dispatches = emptyList(),
            sentDispatches = emptyList(),
            orgSharedSites = emptyList(),
            residentAlertsLoading = false,
            serverLink = ServerLink.Reachable,
        )
    }
    withContext(Dispatchers.IO) {
        porteria.refreshDoor()
    }
    if (!leftSite) {
        return
    }
    // Leaving a site: dismiss the resident SOS alarm notifications, then end the resident SOS duty.
    val notificationManager = getApplication<Application>().getSystemService(NotificationManager::class.java)
    if (notificationManager != null) {
        // A failed read of active notifications counts as none.
        val active = runCatching { notificationManager.activeNotifications }.getOrNull()
            ?: emptyArray<StatusBarNotification>()
        // Only alarm-channel notifications are cancelled, each by its tag and id.
        active.filter { it.notification.channelId == "resident_sos_alarm" }
            .forEach { notificationManager.cancel(it.tag, it.id) }
    }
    // Runs only after leaving a site, once the notifications are gone.
    val accountId = accountId()
    endResidentSosDuty(accountId)
}

/** Ends [accountId]'s resident-SOS duty: its alerts leave the phone, save the acks still queued to be sent. */
internal suspend fun DutyViewModel.endResidentSosDuty(accountId: String) {
    residentSos.endDuty(accountId)
}
