/*
 * Returns whatever LocationDuty.saved yields for the model's application, typed as Any?.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.location.LocationDuty

internal fun openDutyWork(model: DutyViewModel): Any? {
    return LocationDuty.saved(model.getApplication())
}
