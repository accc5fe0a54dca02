package com.ralbedor.guard.n1.ui.simple;

import androidx.compose.ui.graphics.Color;

/** A point's fill colour and the colour drawn on it. */
public final class PointColors {
    public final long fill;

    public final long onFill;

    /**
     * fill and onFill are both packed Color longs, so swapped arguments still compile.
     */
    public PointColors(long fill, long onFill) {
        this.fill = fill;
        this.onFill = onFill;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PointColors)) return false;
        PointColors that = (PointColors) o;
        // Equal only when both colours match under Color's own equality.
        if (!Color.equals_impl0(this.fill, that.fill)) return false;
        if (!Color.equals_impl0(this.onFill, that.onFill)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int r = 0;
        int i = Color.$r8$clinit;
        r = 31 * r + Long.hashCode(this.fill);
        r = 31 * r + Long.hashCode(this.onFill);
        return r;
    }

    @Override
    public String toString() {
        return "PointColors(fill=" + Color.toString_impl(this.fill) + ", onFill=" + Color.toString_impl(this.onFill) + ")";
    }
}
