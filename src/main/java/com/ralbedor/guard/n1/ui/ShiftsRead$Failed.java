/*
 * Represents a shifts read that produced nothing usable, flagged by whether the device was offline
 * at the time.
 */
package com.ralbedor.guard.n1.ui;

/** No usable read anywhere. */
public final class ShiftsRead$Failed implements ShiftsRead {
    /** Whether the failure came with the device being offline. */
    public final boolean offline;

    public ShiftsRead$Failed(boolean offline) {
        this.offline = offline;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ShiftsRead$Failed)) return false;
        ShiftsRead$Failed that = (ShiftsRead$Failed) other;
        // Two failures are equal when their offline flags match, so the hash is Boolean.hashCode
        // of that flag.
        return offline == that.offline;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(offline);
    }

    @Override
    public String toString() {
        return "Failed(offline=" + offline + ")";
    }
}
