package com.ralbedor.guard.n1.ui

import android.net.Uri

/**
 * Household vehicle callbacks; unlike IncidentPhotoActions, every field must be supplied.
 */
data class HouseholdActions(
  val register: (String, String, String?, String?) -> Unit,
  val refresh: () -> Unit,
  val photo: (VehicleProfileDto, String, Uri) -> Unit,
  val edit: (VehicleProfileDto, VehicleForm) -> Unit,
  val undo: (VehicleEvent) -> Unit,
  val discardRefused: (LocalArrival) -> Unit,
)
