/*
 * Builds, once at class load, lookup tables that turn a CallPhase or CallEnd constant's position
 * into a small case number for switch statements. A slot left at 0 matches no case number. The
 * CallEnd table is published through $EnumSwitchMapping$1.
 */
package com.ralbedor.guard.n1.calls;

public abstract class CallText$WhenMappings {
    public static final int[] $EnumSwitchMapping$1;

    static {
        // Sized by the count of CallPhase constants; index 6 is written, so fewer than seven
        // constants would make class loading fail with ArrayIndexOutOfBoundsException, which the
        // catch blocks here don't handle.
        int[] phaseMapping = new int[CallPhase.values().length];
        try {
            // Each slot is set inside its own try, so a NoSuchFieldError skips just that slot,
            // leaving it 0, while the others are still filled.
            phaseMapping[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            CallPhase phase = CallPhase.Idle;
            phaseMapping[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            CallPhase phase = CallPhase.Idle;
            phaseMapping[4] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            CallPhase phase = CallPhase.Idle;
            phaseMapping[2] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            CallPhase phase = CallPhase.Idle;
            phaseMapping[3] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            CallPhase phase = CallPhase.Idle;
            phaseMapping[5] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            CallPhase phase = CallPhase.Idle;
            phaseMapping[6] = 7;
        } catch (NoSuchFieldError e) {
        }
        // Index 9 is written, so CallEnd needs at least ten constants. Case numbers don't follow
        // position: position 1 gets case 1, position 4 case 2, and position 0 the last case, 10.
        int[] endMapping = new int[CallEnd.values().length];
        try {
            endMapping[1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            CallEnd end = CallEnd.Me;
            endMapping[4] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            CallEnd end = CallEnd.Me;
            endMapping[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            CallEnd end = CallEnd.Me;
            endMapping[3] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            CallEnd end = CallEnd.Me;
            endMapping[5] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            CallEnd end = CallEnd.Me;
            endMapping[6] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            CallEnd end = CallEnd.Me;
            endMapping[7] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            CallEnd end = CallEnd.Me;
            endMapping[8] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            CallEnd end = CallEnd.Me;
            endMapping[9] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            CallEnd end = CallEnd.Me;
            endMapping[0] = 10;
        } catch (NoSuchFieldError e) {
        }
        // Callers index this array by a CallEnd ordinal and switch on the stored number.
        $EnumSwitchMapping$1 = endMapping;
    }
}
