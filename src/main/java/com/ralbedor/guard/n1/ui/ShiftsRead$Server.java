/*
 * Marks a shifts read that the server answered just now. It carries no data, so the shared
 * INSTANCE is used and all instances compare equal.
 */
package com.ralbedor.guard.n1.ui;

/** The server answered now. */
public final class ShiftsRead$Server implements ShiftsRead {
    public static final ShiftsRead$Server INSTANCE = new ShiftsRead$Server();

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ShiftsRead$Server)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return 2017529811;
    }

    @Override
    public String toString() {
        return "Server";
    }
}
