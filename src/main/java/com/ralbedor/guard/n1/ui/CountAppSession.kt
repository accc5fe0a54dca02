package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.sync.PhoneCounters

/** Cuenta una sesión de la app en PhoneCounters. */
internal fun countAppSession(activity: MainActivity) {
    // Each call records a session under the "app_sessions" key.
    PhoneCounters.add(activity, "app_sessions")
}
