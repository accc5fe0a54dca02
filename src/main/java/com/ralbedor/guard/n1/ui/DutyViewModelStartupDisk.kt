package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.duty.DutySession.ClockOutPending
import com.ralbedor.guard.n1.face.FacePolicy
import com.ralbedor.guard.n1.location.OpenDuty
import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.patrol.PatrolSession

/**
 * State read from disk when the view model starts.
 */
internal data class StartupDisk(
    val pendingOut: ClockOutPending?,
    val openDuty: OpenDuty?,
    val savedIn: EnterDutyRecord?,
    val savedShifts: SavedShifts?,
    val resumed: PatrolSession?,
    val resumedRoute: PatrolRoute?,
    val facePolicy: FacePolicy,
)
