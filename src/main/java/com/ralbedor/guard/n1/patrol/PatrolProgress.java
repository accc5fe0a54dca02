package com.ralbedor.guard.n1.patrol;

import java.util.ArrayList;

/**
 * Value holder. The stops list is stored as given, so changing it later changes equals and
 * hashCode.
 */
public final class PatrolProgress {
    public final ArrayList stops;
    public final int done;
    public final int total;

    /**
     * The argument order is stops, done, total, unconfirmed, skipped; the two trailing counts are
     * easy to swap.
     */
    public PatrolProgress(ArrayList stops, int done, int total, int unconfirmed, int skipped) {
        this.stops = stops;
        this.done = done;
        this.total = total;
        this.unconfirmed = unconfirmed;
        this.skipped = skipped;
    }

    public final int unconfirmed;

    public final int skipped;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PatrolProgress)) return false;
        PatrolProgress that = (PatrolProgress) other;
        return stops.equals(that.stops) && done == that.done && total == that.total
                && unconfirmed == that.unconfirmed && skipped == that.skipped;
    }

    @Override
    public int hashCode() {
        int result = stops.hashCode();
        result = 31 * result + done;
        result = 31 * result + total;
        result = 31 * result + unconfirmed;
        result = 31 * result + skipped;
        return result;
    }

    @Override
    public String toString() {
        return "PatrolProgress(stops=" + stops + ", done=" + done + ", total=" + total
                + ", unconfirmed=" + unconfirmed + ", skipped=" + skipped + ")";
    }
}
