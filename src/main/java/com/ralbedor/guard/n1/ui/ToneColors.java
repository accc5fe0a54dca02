package com.ralbedor.guard.n1.ui;

import androidx.activity.BackEventCompat$$ExternalSyntheticOutline0;
import androidx.compose.ui.graphics.Color;

/** A tone's colours: a content colour, plus a container and the colour drawn on it. */
public final class ToneColors {
    public final long content;

    public final long container;

    public final long onContainer;

    /**
     * Arguments run content, container, onContainer. All are packed Color longs, so passing two in
     * the wrong order compiles silently.
     */
    public ToneColors(long content, long container, long onContainer) {
        this.content = content;
        this.container = container;
        this.onContainer = onContainer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ToneColors)) return false;
        ToneColors that = (ToneColors) o;
        // All three colours must match, so a difference in any one makes two tones unequal.
        if (!Color.equals_impl0(this.content, that.content)) return false;
        if (!Color.equals_impl0(this.container, that.container)) return false;
        if (!Color.equals_impl0(this.onContainer, that.onContainer)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int r = 0;
        int i = Color.$r8$clinit;
        // Colours are folded in field order, so equal values in different slots give different
        // hashes.
        r = 31 * r + Long.hashCode(this.content);
        r = 31 * r + Long.hashCode(this.container);
        r = 31 * r + Long.hashCode(this.onContainer);
        return r;
    }

    @Override
    public String toString() {
        return BackEventCompat$$ExternalSyntheticOutline0.m(new StringBuilder("ToneColors(content=").append(Color.toString_impl(this.content))
                .append(", container=").append(Color.toString_impl(this.container)).append(", onContainer="), Color.toString_impl(this.onContainer), ")");
    }
}
