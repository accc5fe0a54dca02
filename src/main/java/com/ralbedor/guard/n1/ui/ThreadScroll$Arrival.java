package com.ralbedor.guard.n1.ui;

/** Messages that arrived in the thread, and whether the view followed them down. */
public final class ThreadScroll$Arrival {
    /** Whether the view followed the reader down to the newest message. */
    public final boolean follow;

    /** How many messages arrived. */
    public final int arrived;

    /**
     * Arguments run arrived then follow, the reverse of field order.
     */
    public ThreadScroll$Arrival(int arrived, boolean follow) {
        this.follow = follow;
        this.arrived = arrived;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ThreadScroll$Arrival)) return false;
        ThreadScroll$Arrival that = (ThreadScroll$Arrival) other;
        if (this.follow != that.follow) return false;
        return this.arrived == that.arrived;
    }

    @Override
    public int hashCode() {
        // Hash starts from follow, then arrived. For example, follow=true and arrived=2 give
        // 1231*31+2 = 38163.
        int r = Boolean.hashCode(follow);
        r = 31 * r + Integer.hashCode(arrived);
        return r;
    }

    @Override
    public String toString() {
        return "Arrival(follow=" + follow + ", arrived=" + arrived + ")";
    }
}
