/*
 * Pairs a server epoch time with an elapsed-realtime reading and projects server time for later
 * readings by adding the elapsed difference. Equality, hashing and the text form cover both
 * values.
 */
package com.ralbedor.guard.n1.time;

public final class ServerTimeAnchor {
    public final long elapsedRealtimeMs;
    public final long serverEpochMs;

    public ServerTimeAnchor(long serverEpochMs, long elapsedRealtimeMs) {
        this.serverEpochMs = serverEpochMs;
        this.elapsedRealtimeMs = elapsedRealtimeMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServerTimeAnchor)) {
            return false;
        }
        ServerTimeAnchor serverTimeAnchor = (ServerTimeAnchor) obj;
        if (this.serverEpochMs != serverTimeAnchor.serverEpochMs || this.elapsedRealtimeMs != serverTimeAnchor.elapsedRealtimeMs) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        long serverEpoch = this.serverEpochMs;
        // Each long is folded by xor of its halves, as Long.hashCode does, and the server part is
        // multiplied by 31.
        int result = ((int) (serverEpoch ^ (serverEpoch >>> 32))) * 31;
        long elapsedRealtime = this.elapsedRealtimeMs;
        return ((int) ((elapsedRealtime >>> 32) ^ elapsedRealtime)) + result;
    }

    public final long serverEpochAt(long elapsedRealtime) {
        // With an anchor at server 1,000,000 ms and elapsed 5,000 ms, a reading of 8,000 ms gives
        // 1,003,000; a reading before the anchor gives an earlier time.
        return (elapsedRealtime - this.elapsedRealtimeMs) + this.serverEpochMs;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ServerTimeAnchor(serverEpochMs=");
        sb.append(this.serverEpochMs);
        sb.append(", elapsedRealtimeMs=");
        sb.append(this.elapsedRealtimeMs);
        sb.append(")");
        return sb.toString();
    }
}
