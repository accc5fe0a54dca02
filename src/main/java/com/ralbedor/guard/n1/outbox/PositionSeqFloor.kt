package com.ralbedor.guard.n1.outbox

import android.content.Context
import android.content.SharedPreferences

/**
 * The persisted floor of GPS point seqs: the session it belongs to (`sessionId`) and the next seq
 * to hand out (`nextSeq`), so seqs keep increasing across restarts.
 */
class PositionSeqFloor(@JvmField val prefs: SharedPreferences) {
    constructor(context: Context) :
        this(context.applicationContext.getSharedPreferences("scg_position_seq", Context.MODE_PRIVATE))
}
