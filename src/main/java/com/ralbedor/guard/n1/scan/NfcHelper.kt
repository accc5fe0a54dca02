package com.ralbedor.guard.n1.scan

import com.ralbedor.guard.n1.ui.MainActivity

/** The phone's NFC radio, tied to a screen. */
object NfcHelper {
    /**
     * While [activity] is resumed, tags are dispatched to it; each resume reports the radio's
     * state to [onRadio].
     */
    fun bind(activity: MainActivity, onRadio: (NfcRadio) -> Unit) {
        activity.lifecycle.addObserver(NfcHelperBindObserver(activity, onRadio))
    }
}
