/*
 * No-argument callback bound to a Context whose result depends on classId. Depending on the id, it
 * reports whether RECORD_AUDIO is granted, builds a GuardApiClient from the stored access token,
 * opens the activity from appSettings for this package, bumps the app_freezes counter, creates a
 * MediaRecorder or opens NFC settings. Branches that only cause side effects return Unit.
 */
package com.ralbedor.guard.n1.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.provider.Settings

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.core.content.ContextCompat

import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.sync.PhoneCounters

class DictationMicLambda2(
    private val context: Context,
    private val classId: Int,
) : () -> Any {
    /**
     * The ColumnScopeInstance is not kept, and classId is fixed to 5, which falls to the NFC
     * settings branch.
     */
    constructor(instance: ColumnScopeInstance, context: Context) : this(context, 5)

    override fun invoke(): Any =
        when (classId) {
            0 -> {
                (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            }
            1 -> {
                val store = GuardCredentialStore.get(context)
                GuardApiClient("https://api.guard-service.example", store.accessToken())
            }
            2 -> {
                // runCatching absorbs any exception from startActivity, such as no activity
                // handling the intent, so the branch still returns Unit.
                runCatching {
                    context.startActivity(appSettings(context.packageName))
                }
                Unit
            }
            3 -> {
                PhoneCounters.add(context, "app_freezes")
                Unit
            }
            4 -> {
                // The Context-taking MediaRecorder constructor exists only from API 31 (S), so
                // older devices use the no-argument one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
            }
            else -> {
                runCatching {
                    context.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
                }
                Unit
            }
        }
}
