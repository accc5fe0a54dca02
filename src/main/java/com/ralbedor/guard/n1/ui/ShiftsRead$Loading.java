/*
 * Stands for the state before any shifts read completes. The shared INSTANCE is used, and all
 * instances are equal with a fixed hash.
 */
package com.ralbedor.guard.n1.ui;

/** Nothing loaded yet. */
public final class ShiftsRead$Loading implements ShiftsRead {
    public static final ShiftsRead$Loading INSTANCE = new ShiftsRead$Loading();

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ShiftsRead$Loading)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return 766382764;
    }

    @Override
    public String toString() {
        return "Loading";
    }
}
