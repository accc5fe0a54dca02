package com.ralbedor.guard.n1.ui;

/**
 * Spacing steps 4, 8, 12, 16, 24, 32, each a multiple of 4.
 */
public abstract class GuardSpace {
    public static final float lg;
    public static final float md;
    public static final float sm;
    public static final float xl;
    public static final float xs;
    public static final float xxl;

    static {
        xs = 4;
        sm = 8;
        md = 12;
        lg = 16;
        xl = 24;
        xxl = 32;
    }
}
