package com.ralbedor.guard.n1.ui

/** Refresh the gate door state. */
internal suspend fun DutyViewModel.refreshPorteriaDoor() = porteria.refreshDoor()
