package com.ralbedor.guard.n1.evidence;

public final class PhotoStamper {
    /**
     * Holds no state, so the one shared INSTANCE can serve all callers.
     */
    public static final PhotoStamper INSTANCE = new PhotoStamper();
}
