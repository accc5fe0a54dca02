package com.ralbedor.guard.n1.location;

import kotlin.text.StringsKt;

public abstract class DutyGpsRestart {
    /** What the duty's GPS should be doing and, when it cannot run, why. */
    public static DutyGpsAction decide(DutyGpsCheck check) {
        // A null or blank account ID counts as signed out.
        String operatorAccount = !(check.getSignedInAccountId() == null) && !StringsKt.isBlank(check.getSignedInAccountId()) ? check.getSignedInAccountId() : null;
        OpenDuty duty = check.getDuty();
        if (duty == null) {
            return DutyGpsAction.StandDown.INSTANCE;
        } else {
            // A duty owned by a different account is never restarted or reported on for this user.
            if (!(operatorAccount == null) && !operatorAccount.equals(duty.getAccountId())) {
                return DutyGpsAction.StandDown.INSTANCE;
            } else {
                // Past the duty's restart window the shift counts as over.
                boolean shiftEnded = check.getNowEpochMs() > duty.getRestartUntilEpochMs();
                // This runs before the running check, so an expired session past the window
                // reports ShiftEnded even while the service still runs.
                if (operatorAccount != null && check.getSessionExpired() && shiftEnded) {
                    return new DutyGpsAction.Notify(GpsStopReason.ShiftEnded);
                } else {
                    boolean running = check.getServiceRunning();
                    if (operatorAccount == null) {
                        // When signed out, ShiftEnded is reported only if the window has passed and
                        // the service is down. Otherwise the reason is SignedOut.
                        return new DutyGpsAction.Notify(shiftEnded && !running ? GpsStopReason.ShiftEnded : GpsStopReason.SignedOut);
                    } else if (running) {
                        // The service is up; it only needs location to stay on.
                        return !check.getLocationEnabled() ? new DutyGpsAction.Notify(GpsStopReason.LocationOff) : DutyGpsAction.KeepRunning.INSTANCE;
                    } else if (!shiftEnded && check.getLocationPermission() && check.getLocationEnabled() && check.getStartGetsLocation()) {
                        // Not running, still inside the restart window, and everything a start needs is in place.
                        return DutyGpsAction.Restart.INSTANCE;
                    } else {
                        // Causes are checked in this order: window, then permission, then location
                        // setting. StartRefused means all three were fine but a start would not
                        // get location.
                        GpsStopReason reason;
                        if (shiftEnded) {
                            reason = GpsStopReason.ShiftEnded;
                        } else if (!check.getLocationPermission()) {
                            reason = GpsStopReason.LocationPermission;
                        } else if (!check.getLocationEnabled()) {
                            reason = GpsStopReason.LocationOff;
                        } else {
                            reason = GpsStopReason.StartRefused;
                        }
                        return new DutyGpsAction.Notify(reason);
                    }
                }
            }
        }
    }
}
