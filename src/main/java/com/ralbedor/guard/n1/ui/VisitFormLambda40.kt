/*
 * A no-argument callback that starts an online read of the pending ID photo held in the $filePath
 * state. It swaps in a new OnlineIdPhoto carrying the next ticket and shows a reading status in
 * $file. It then passes the JPEG to $readOnline along with a VisitFormLambda100 that holds that
 * ticket and the form states. Nothing happens when no JPEG is pending.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.OnlineIdPhoto
import com.ralbedor.guard.n1.porter.VisitKind

class VisitFormLambda40(
    @JvmField val `$readOnline`: Function2<ByteArray, Any?, Any?>,
    @JvmField val `$filePath`: MutableState<Any?>,
    @JvmField val `$file`: MutableState<Any?>,
    @JvmField val `$companyId`: MutableState<Any?>,
    @JvmField val `$kind`: MutableState<Any?>,
    @JvmField val `$vehicle`: MutableState<Any?>,
    @JvmField val `$classification`: MutableState<Any?>,
    @JvmField val `$desc`: String,
    @JvmField val `$visitKind`: VisitKind,
    @JvmField val `$insideNow`: MutableState<Any?>,
    @JvmField val `$plate`: MutableState<Any?>,
    @JvmField val `$accessCode`: MutableState<Any?>,
    @JvmField val `$note`: MutableState<Any?>,
    @JvmField val `$expectedStay`: MutableState<Any?>,
    @JvmField val `$config`: MutableState<Any?>,
    @JvmField val `$searchHit`: MutableState<Any?>,
    @JvmField val `$docVerifiedName`: MutableState<Any?>,
    @JvmField val `$label`: MutableState<Any?>,
    @JvmField val `$vehicleInfo`: MutableState<Any?>,
    @JvmField val `$shift`: MutableState<Any?>,
    @JvmField val `$reading`: MutableState<Any?>,
    @JvmField val `$dateText`: MutableState<Any?>,
    @JvmField val `$time`: MutableState<Any?>,
    @JvmField val `$amount`: MutableState<Any?>,
) : () -> Unit {

    override fun invoke() {
        val state = `$filePath`.value as OnlineIdPhoto
        // Take the pending photo and open the next read ticket for it.
        val jpeg = state.jpeg
        val outcome = if (jpeg != null) {
            // Each read gets the ticket after the last one: lastTicket 4 gives ticket 5, which
            // fills both numeric positions of the new state.
            val next = state.lastTicket + 1
            Pair(OnlineIdPhoto(null, next, next), jpeg)
        } else {
            null
        }
        if (outcome == null) return
        val fresh = outcome.first
        val capturedJpeg = outcome.second
        // If the new state has no waitingFor value, the call stops before writing any state.
        val ticket = fresh.waitingFor ?: return
        // The stored state and the status text are replaced before $readOnline is called.
        `$filePath`.value = fresh
        `$file`.value = "Leyendo en línea…"
        // The callback receives the ticket issued above, and $file is passed in a different
        // position from the constructor order.
        `$readOnline`(
            capturedJpeg,
            VisitFormLambda100(
                ticket,
                `$filePath`,
                `$companyId`,
                `$kind`,
                `$vehicle`,
                `$classification`,
                `$desc`,
                `$visitKind`,
                `$insideNow`,
                `$plate`,
                `$accessCode`,
                `$note`,
                `$expectedStay`,
                `$config`,
                `$searchHit`,
                `$docVerifiedName`,
                `$label`,
                `$vehicleInfo`,
                `$shift`,
                `$reading`,
                `$dateText`,
                `$file`,
                `$time`,
                `$amount`,
            ),
        )
    }
}
