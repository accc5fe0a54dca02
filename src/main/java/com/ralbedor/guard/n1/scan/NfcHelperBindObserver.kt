package com.ralbedor.guard.n1.scan

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Build

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.ralbedor.guard.n1.ui.MainActivity

class NfcHelperBindObserver(private val activity: MainActivity, private val onRadio: (NfcRadio) -> Unit) :
    DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) {
        // Report the radio state, and only attach foreground dispatch when the radio is on.
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        val radio = when {
            adapter == null -> NfcRadio.Missing
            // If isEnabled throws, the radio is reported as Off.
            runCatching { adapter.isEnabled }.getOrDefault(false) -> NfcRadio.On
            else -> NfcRadio.Off
        }
        onRadio(radio)
        if (radio != NfcRadio.On) return
        // Failures while enabling dispatch are swallowed after the radio was already reported On.
        runCatching {
            val nfc = NfcAdapter.getDefaultAdapter(activity) ?: return@runCatching
            // FLAG_MUTABLE (API 31+) so the system can add the tag extras. No intent filters or
            // tech lists, so every tag is dispatched to the activity.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across resumes;
            // SINGLE_TOP delivers tags to the running activity instead of a new instance.
            val pi = PendingIntent.getActivity(
                activity,
                0,
                Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                flags,
            )
            nfc.enableForegroundDispatch(activity, pi, null, null)
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        // Runs even when dispatch was never enabled; any error is ignored.
        runCatching {
            NfcAdapter.getDefaultAdapter(activity)?.disableForegroundDispatch(activity)
        }
    }
}
