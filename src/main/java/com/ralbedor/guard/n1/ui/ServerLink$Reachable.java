/*
 * Marks the server link as answering. One shared INSTANCE stands for this state, and every
 * instance compares equal and has the same fixed hash.
 */
package com.ralbedor.guard.n1.ui;

/** The server is reachable; nothing to report. */
public final class ServerLink$Reachable implements ServerLink {
    public static final ServerLink$Reachable INSTANCE = new ServerLink$Reachable();

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ServerLink$Reachable)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return -1041104973;
    }

    @Override
    public String toString() {
        return "Reachable";
    }
}
