/*
 * Describes a shifts read taken from the phone's saved copy, tagged with the epoch millisecond
 * when it was saved.
 */
package com.ralbedor.guard.n1.ui;

/** The read is the phone's saved copy. */
public final class ShiftsRead$Phone implements ShiftsRead {
    /** When the phone's read was saved. */
    public final long savedAtEpochMs;

    public ShiftsRead$Phone(long savedAtEpochMs) {
        this.savedAtEpochMs = savedAtEpochMs;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ShiftsRead$Phone)) return false;
        ShiftsRead$Phone that = (ShiftsRead$Phone) other;
        // Reads saved in the same millisecond are equal, and hashing with Long.hashCode of that
        // time keeps the hash consistent with equals.
        return savedAtEpochMs == that.savedAtEpochMs;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(savedAtEpochMs);
    }

    @Override
    public String toString() {
        return "Phone(savedAtEpochMs=" + savedAtEpochMs + ")";
    }
}
