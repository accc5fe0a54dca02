/*
 * Immutable value carrying a single count of points left, compared and hashed by that count alone.
 */
package com.ralbedor.guard.n1.ui;

public final class CloseWithPointsLeft {
    public final int pointsLeft;

    public CloseWithPointsLeft(int pointsLeft) {
        this.pointsLeft = pointsLeft;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Null fails this instanceof test, so equals(null) returns false.
        if (!(other instanceof CloseWithPointsLeft)) {
            return false;
        }
        return this.pointsLeft == ((CloseWithPointsLeft) other).pointsLeft;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.pointsLeft);
    }

    @Override
    public final String toString() {
        // A count of 3 prints as CloseWithPointsLeft(pointsLeft=3).
        StringBuilder builder = new StringBuilder("CloseWithPointsLeft(pointsLeft=");
        builder.append(this.pointsLeft);
        builder.append(")");
        return builder.toString();
    }
}
