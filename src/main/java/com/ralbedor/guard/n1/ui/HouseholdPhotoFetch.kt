package com.ralbedor.guard.n1.ui

/**
 * Fetches a household person's photo through the porter view model.
 */
suspend fun DutyViewModel.householdPhotoFetch(personId: String, etag: String) =
    porteria.householdPhoto(personId, etag)
