package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.patrol.PatrolSession
import com.ralbedor.guard.n1.patrol.PatrolSessionState
import com.ralbedor.guard.n1.session.GuardProfile
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.ThreadRow
import com.ralbedor.guard.n1.threads.ThreadSummaryUi

/** Returns the session's id while it is `Closing` and in [ownSessionIds]; null otherwise. */
internal fun closingSessionId(endedSession: PatrolSession?, ownSessionIds: Set<String>): String? =
    endedSession?.id
        ?.takeIf { endedSession.state == PatrolSessionState.Closing && it in ownSessionIds }

/** Pairs a [GuardProfile] with its controlled unit number. */
internal fun pairProfileWithName(
    profile: GuardProfile?,
    controlledUnitNumber: String?,
): Pair<GuardProfile?, String?> = profile to controlledUnitNumber

/** Maps thread rows to UI summaries, keeping only unit threads, sorted most-recent-first. */
internal fun summariseThreads(threads: List<ThreadRow>, unread: Map<String, Int>): List<ThreadSummaryUi> {
    // Rows that do not resolve to a unit thread are dropped. The result is sorted by
    // lastMessageAt, newest first, with ties ordered by label.
    return threads.mapNotNull { t ->
        val ref = when {
            t.threadKey == "guard:me"            -> ThreadRef.Central
            // For example, "unit:12" gives Unit("12"). A blank id after the prefix gives null, so
            // the row is dropped.
            t.threadKey.startsWith("unit:")      -> t.threadKey.removePrefix("unit:")
                .takeIf { it.isNotBlank() }?.let(ThreadRef::Unit)
            else                                 -> null
        } as? ThreadRef.Unit ?: return@mapNotNull null
        // A thread key missing from unread counts as 0 unread.
        ThreadSummaryUi(ref, t.label, unread[t.threadKey] ?: 0, t.lastMessageAt)
    }.sortedWith(compareByDescending<ThreadSummaryUi> { it.lastMessageAt }.thenBy { it.label })
}
