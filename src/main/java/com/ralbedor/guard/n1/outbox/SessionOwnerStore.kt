package com.ralbedor.guard.n1.outbox

import android.content.Context
import android.content.SharedPreferences

/** Which account owns each duty session's queued GPS points: one string entry per session id. */
class SessionOwnerStore(@JvmField val store: SharedPreferences) {
    constructor(context: Context) :
        this(context.applicationContext.getSharedPreferences("scg_position_owners", Context.MODE_PRIVATE))
}
