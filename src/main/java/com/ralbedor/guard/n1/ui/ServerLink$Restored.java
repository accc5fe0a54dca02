package com.ralbedor.guard.n1.ui;

/** The link came back after a downtime. */
public final class ServerLink$Restored implements ServerLink {
    /** When the link came back, in milliseconds. */
    public final long atMs;

    /**
     * atMs is stored as given, with no range check.
     */
    public ServerLink$Restored(long atMs) {
        this.atMs = atMs;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ServerLink$Restored)) return false;
        ServerLink$Restored that = (ServerLink$Restored) other;
        // Two restorations are equal only when they came back in the same millisecond.
        return atMs == that.atMs;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(atMs);
    }

    @Override
    public String toString() {
        return "Restored(atMs=" + atMs + ")";
    }
}
