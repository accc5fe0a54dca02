package com.ralbedor.guard.n1.ui;

/**
 * Shared size constants, set once in the static block and never reassigned. The icon sizes rise in
 * order: 16 < 24 < 28 < 40 < 48.
 */
public abstract class GuardSize {
    public static final float contentMax;
    public static final float hairline;
    public static final float icon;
    public static final float iconAction;
    public static final float iconButton;
    public static final float iconLarge;
    public static final float iconSmall;
    public static final float sosRing;
    public static final float sosRingEdge;
    public static final float sosRingTrack;
    public static final float stroke;
    public static final float touch;

    static {
        hairline = 1;
        stroke = 2;
        iconSmall = 16;
        icon = 24;
        iconAction = 28;
        iconLarge = 40;
        iconButton = 48;
        touch = 64;
        contentMax = 680;
        sosRing = 236;
        sosRingTrack = 18;
        sosRingEdge = 8;
    }
}
