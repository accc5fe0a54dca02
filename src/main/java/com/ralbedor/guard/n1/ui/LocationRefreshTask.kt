/*
 * Zero-argument function object that, each time it is invoked, calls the activity's refreshGpsAsk.
 */
package com.ralbedor.guard.n1.ui

class LocationRefreshTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.refreshGpsAsk()
    }
}
