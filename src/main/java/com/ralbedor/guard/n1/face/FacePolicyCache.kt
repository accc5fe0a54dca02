/*
 * Reads a tenant's face policy string from SharedPreferences and parses it into a FacePolicy. A
 * missing or malformed value falls back to Off.
 */
package com.ralbedor.guard.n1.face

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences에 저장된 얼굴 정책 캐시. */
class FacePolicyCache(@JvmField val prefs: SharedPreferences) {
    constructor(context: Context) :
        this(context.applicationContext.getSharedPreferences("scg_position_seq", Context.MODE_PRIVATE))
    /**
     * When the argument's static type is Application, this more specific overload is chosen, so it
     * reads a different preferences file than the Context constructor does.
     */
    constructor(context: Application) :
        this(context.applicationContext.getSharedPreferences("central_phone", Context.MODE_PRIVATE))

    fun read(tenantId: String): FacePolicy {
        val raw = prefs.getString(tenantId, null) ?: return FacePolicy.Off
        if (raw == "outdated") return FacePolicy.Outdated
        // 형식: "on:<0|1>:<FaceStatus 이름>"
        val parts = raw.split(':')
        if (parts.size != 3 || parts[0] != "on") return FacePolicy.Off
        // The status must match a FaceStatus name exactly, including case. An unknown name gives
        // Off rather than an error.
        val status = FaceStatus.entries.firstOrNull { it.name == parts[2] } ?: return FacePolicy.Off
        // Only "1" enables the flag, so "0" or any other middle part gives false. For example,
        // "on:1:X" yields On(true, X) when X is a FaceStatus name.
        return FacePolicy.On(parts[1] == "1", status)
    }
}
