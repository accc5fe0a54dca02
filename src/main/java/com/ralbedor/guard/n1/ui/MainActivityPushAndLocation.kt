/*
 * Acts as a one-argument callback whose branch is fixed by classId. A classId of 0 treats the
 * argument as a push token and passes it to zzkg.enqueue with the application context. Any other
 * classId treats the argument as a ThreadRef and sends the latest location fix to that thread. If
 * there is no duty or no fix yet, it sets a message in threads.blocked instead.
 */
package com.ralbedor.guard.n1.ui

import com.google.android.gms.internal.mlkit_vision_common.zzkg
import com.ralbedor.guard.n1.duty.GeoPoint
import com.ralbedor.guard.n1.location.DutyLocationFeed
import com.ralbedor.guard.n1.location.DutyLocationFix
import com.ralbedor.guard.n1.threads.Draft
import com.ralbedor.guard.n1.threads.ThreadRef

/** Registra el token push o comparte la última ubicación en un hilo, según classId. */
internal class MainActivityPushAndLocation(private val activity: MainActivity, private val classId: Int) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (classId) {
            0 -> {
                // The cast throws if classId 0 is paired with a non-String argument, so each
                // caller must match classId to the argument type.
                val pushToken = p1 as String
                zzkg.enqueue(activity.getApplicationContext(), pushToken)
            }
            else -> {
                val ref = p1 as ThreadRef
                val threads = activity.threads
                val duty = activity.vm.threadDuty()
                // Without a duty from threadDuty nothing is sent, and the blocked message gives
                // the reason.
                if (duty == null) {
                    threads.blocked.value = "Ubicación sin turno"
                } else {
                    // Reads the last value already held by DutyLocationFeed, so the shared point
                    // is whatever fix arrived last rather than a new reading.
                    val fix: DutyLocationFix? = DutyLocationFeed.latest.value
                    val position: GeoPoint? = if (fix != null) fix.point else null
                    if (position == null) {
                        threads.blocked.value = "Sin ubicación aún"
                    } else {
                        // Accuracy is sent along with the coordinates, so the draft keeps how
                        // precise the fix was.
                        threads.send(ref, Draft.Location(position.latitude, position.longitude, position.accuracyM), duty)
                    }
                }
            }
        }
    }
}
