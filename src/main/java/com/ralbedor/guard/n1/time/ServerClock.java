package com.ralbedor.guard.n1.time;

public abstract class ServerClock {

    /**
     * Volatile, so a new anchor is seen by all threads; it stays null until something assigns it.
     */
    public static volatile ServerTimeAnchor anchor;
}
