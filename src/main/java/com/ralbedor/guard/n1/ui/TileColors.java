package com.ralbedor.guard.n1.ui;

import androidx.compose.ui.graphics.Color;

public final class TileColors {
    public final long container;
    public final long content;

    /**
     * Both colours are packed Color longs, so swapped arguments still compile.
     */
    public TileColors(long container, long content) {
        this.container = container;
        this.content = content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TileColors)) return false;
        TileColors that = (TileColors) o;
        // Both colours must match under Color's own equality on the packed value.
        if (!Color.equals_impl0(this.container, that.container)) return false;
        if (!Color.equals_impl0(this.content, that.content)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int r = 0;
        int i = Color.$r8$clinit;
        // Hash folds container then content, so the same two colours in swapped slots hash
        // differently.
        r = 31 * r + Long.hashCode(this.container);
        r = 31 * r + Long.hashCode(this.content);
        return r;
    }

    @Override
    public String toString() {
        return "TileColors(container=" + Color.toString_impl(this.container) + ", content=" + Color.toString_impl(this.content) + ")";
    }
}
