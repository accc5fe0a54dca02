/*
 * Immutable pair that records whether GPS drift is getting worse and the nanosecond timestamp
 * since when; equality and hashing use both fields.
 */
package com.ralbedor.guard.n1.location;

/**
 * Whether the GPS is drifting worse, and since when.
 */
public final class SteadyGpsStatus$Drift {
    public final boolean worse;
    /**
     * Timestamp in nanoseconds, compared by exact value, so any difference makes two Drift values
     * unequal.
     */
    public final long sinceNanos;

    public SteadyGpsStatus$Drift(boolean worse, long sinceNanos) {
        this.worse = worse;
        this.sinceNanos = sinceNanos;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SteadyGpsStatus$Drift)) {
            return false;
        }
        SteadyGpsStatus$Drift drift = (SteadyGpsStatus$Drift) other;
        return worse == drift.worse && sinceNanos == drift.sinceNanos;
    }

    @Override
    public final int hashCode() {
        // Uses the usual multiplier 31: for worse=true (Boolean.hashCode gives 1231) and
        // sinceNanos=5, the result is 1231*31+5 = 38166.
        return Boolean.hashCode(worse) * 31 + Long.hashCode(sinceNanos);
    }

    @Override
    public final String toString() {
        return "Drift(worse=" + worse + ", sinceNanos=" + sinceNanos + ")";
    }
}
