/*
 * Immutable snapshot of five shift counters, compared and hashed by value, so any changed count
 * yields an unequal tally.
 */
package com.ralbedor.guard.n1.ui;


/** The shift's counts so far. */
public final class ShiftTally {
    public final int entered;
    public final int inside;
    public final int parcelsWaiting;
    public final int reports;
    public final int pointsLeft;

    /**
     * Arguments are stored as given with no range check, so negative counts are kept.
     */
    public ShiftTally(int entered, int inside, int parcelsWaiting, int reports, int pointsLeft) {
        this.entered = entered;
        this.inside = inside;
        this.parcelsWaiting = parcelsWaiting;
        this.reports = reports;
        this.pointsLeft = pointsLeft;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShiftTally)) return false;
        ShiftTally that = (ShiftTally) o;
        // All five counts must match, and the first mismatch returns false.
        if (this.entered != that.entered) return false;
        if (this.inside != that.inside) return false;
        if (this.parcelsWaiting != that.parcelsWaiting) return false;
        if (this.reports != that.reports) return false;
        return this.pointsLeft == that.pointsLeft;
    }

    @Override
    public int hashCode() {
        // Folds the counts in field order with multiplier 31, wrapping on int overflow; for
        // entered=1 and the rest 0, the steps give 1, 31, 961, 29791 and 923521.
        int r = Integer.hashCode(entered);
        r = 31 * r + Integer.hashCode(inside);
        r = 31 * r + Integer.hashCode(parcelsWaiting);
        r = 31 * r + Integer.hashCode(reports);
        r = 31 * r + Integer.hashCode(pointsLeft);
        return r;
    }

    @Override
    public String toString() {
        return "ShiftTally(entered=" + entered + ", inside=" + inside + ", parcelsWaiting=" + parcelsWaiting
                + ", reports=" + reports + ", pointsLeft=" + pointsLeft + ")";
    }
}
