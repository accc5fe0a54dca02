package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.location.GpsAsk

/** Responde a una petición de GPS: classId 0 responde true, el resto false. */
internal class MainActivityGpsAskLambda(
    private val activity: MainActivity,
    private val ask: GpsAsk,
    private val classId: Int,
) : Function0<Unit> {
    override fun invoke() {
        // Two instances share this class: classId 0 accepts the request, and any other value
        // declines it.
        when (classId) {
            0 -> this@MainActivityGpsAskLambda.activity.answerGpsAsk(ask, true)
            else -> this@MainActivityGpsAskLambda.activity.answerGpsAsk(ask, false)
        }
    }
}
