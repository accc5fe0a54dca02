/*
 * Requests one fresh location fix for the duty screen while its locating flag is set. It checks
 * permission first, then whether device location is on, and only then asks the fused provider.
 * Each outcome reaches the view model through onFixCaptured or onFixFailed with a failure reason.
 */
package com.ralbedor.guard.n1.ui

import android.content.Context
import android.location.LocationManager
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.core.location.LocationManagerCompat

import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

private const val TAG = "LocateOnDuty"

/** Pide una fijación de ubicación mientras el estado de la pantalla está en `locating`. */
internal fun MainActivity.locateOnDuty(state: MutableState<DutyUiState>) {
    // Does nothing unless the screen is locating.
    if (!state.value.locating) {
        return
    }
    if (!hasLocationPermission()) {
        vm.onFixFailed(FixFailure.NoPermission)
        // The failure is reported first, then either the disclosure is shown or the view model is
        // told no dialog is available.
        when (permissionPrompt()) {
            PermissionDisclosure.Prompt.Disclosure -> setPermissionDisclosure(true)
            PermissionDisclosure.Prompt.Settings ->
                vm.onLocationDialogUnavailable()
            PermissionDisclosure.Prompt.None -> Unit
        }
        return
    }
    val locationManager =
        getSystemService(Context.LOCATION_SERVICE) as LocationManager
    if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
        vm.onFixFailed(FixFailure.LocationOff)
        return
    }
    // Waits up to 30 s for a fix and accepts a cached location up to 30 s old.
    val request =
        CurrentLocationRequest
            .Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setDurationMillis(30_000L)
            .setMaxUpdateAgeMillis(30_000L)
            .build()
    LocationServices.getFusedLocationProviderClient(this)
        .getCurrentLocation(request, null)
        .addOnCompleteListener { done ->
            if (done.isSuccessful && done.result != null) {
                onFixCaptured(done.result)
            } else {
                // Only the exception's class name is logged.
                Log.w(
                    TAG,
                    "Fijada de la auto-revisión fallida: ${done.exception?.javaClass?.simpleName}",
                )
                vm.onFixFailed(FixFailure.Unavailable)
            }
        }
}
