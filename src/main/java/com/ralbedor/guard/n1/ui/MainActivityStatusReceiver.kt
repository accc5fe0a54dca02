/*
 * Broadcast receiver tied to the activity: by its kind it either routes a duty status string into
 * the activity's view model or re-reads the location switch.
 */
package com.ralbedor.guard.n1.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.flow.update

/** [kind] 0 handles duty status broadcasts; any other kind refreshes the location switch. */
class MainActivityStatusReceiver(private val activity: MainActivity, private val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            0 -> {
                // A broadcast with no status extra is ignored.
                val s = intent?.getStringExtra("status") ?: return
                val vm = activity.vm
                // Only this exact text ends the shift through the view model; any other text
                // becomes the GPS notice, set on both the field and the state flow so readers of
                // either see it.
                if (s == "El servidor cerró este turno: el GPS se apagó.") {
                    vm.endShiftClosedByServer()
                } else {
                    vm.gpsNotice = s
                    vm._state.update { it.copy(gpsNotice = s) }
                }
            }
            else -> activity.refreshLocationSwitch()
        }
    }
}
