/*
 * Immutable point that holds x and y as doubles in world pixel space, with value equality over
 * both coordinates.
 */
package com.ralbedor.guard.n1.map;

/**
 * A point in world pixel coordinates.
 */
public final class WorldPx {
    public final double x;
    public final double y;

    public WorldPx(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WorldPx)) {
            return false;
        }
        WorldPx px = (WorldPx) other;
        // Unlike ==, Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0,
        // which keeps equals consistent with Double.hashCode.
        return Double.compare(x, px.x) == 0 && Double.compare(y, px.y) == 0;
    }

    @Override
    public final int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }

    @Override
    public final String toString() {
        return "WorldPx(x=" + x + ", y=" + y + ")";
    }
}
