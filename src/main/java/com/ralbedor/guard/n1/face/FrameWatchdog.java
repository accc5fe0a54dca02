package com.ralbedor.guard.n1.face;

public final class FrameWatchdog {

    public volatile long lastAtMs;
}
