/*
 * Records a server link that stopped answering, along with the time the outage began. Equality by
 * value on that time lets two reports of the same outage compare equal.
 */
package com.ralbedor.guard.n1.ui;

/** The server does not answer. */
public final class ServerLink$Unreachable implements ServerLink {
    /** Since when the server has not answered, in milliseconds. */
    public final long sinceMs;

    public ServerLink$Unreachable(long sinceMs) {
        this.sinceMs = sinceMs;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ServerLink$Unreachable)) return false;
        ServerLink$Unreachable that = (ServerLink$Unreachable) other;
        // Two outages are equal only when both began in the same millisecond.
        return sinceMs == that.sinceMs;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(sinceMs);
    }

    @Override
    public String toString() {
        return "Unreachable(sinceMs=" + sinceMs + ")";
    }
}
