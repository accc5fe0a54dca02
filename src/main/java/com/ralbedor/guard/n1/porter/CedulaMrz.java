package com.ralbedor.guard.n1.porter;

import kotlin.text.Regex;

/** Patterns for the machine-readable zone of a Chilean cedula. */
public abstract class CedulaMrz {

    /**
     * Digit fields also accept the letter O. Group 1 is the RUN and group 2 is its check digit.
     */
    public static final Regex RUN_LINE = new Regex("[0-9O]{7}[MFX<][0-9O]{7}CHL([0-9O]{7,8})[<KC]?([0-9K])");
    /**
     * Group 1 is the surnames before "<<" and group 2 is the given names.
     */
    public static final Regex NAME_LINE = new Regex("^([A-Z]+(?:<[A-Z]+)*)<<([A-Z]+(?:<[A-Z]+)*)<*$");

}
