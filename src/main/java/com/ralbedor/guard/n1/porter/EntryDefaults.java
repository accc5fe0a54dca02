package com.ralbedor.guard.n1.porter;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

/**
 * OWNER is unanchored and matches word stems, so "propietaria" or "Arrendatario" also match.
 */
public abstract class EntryDefaults {

    /** Default authorization method. */
    public static final AuthMethod method = AuthMethod.Intercom;

    /** Role labels that mark an owner or tenant ("titular", "propietario", "dueño", "arrendatario"). */
    public static final Regex OWNER = new Regex("titular|propietari|due[\u00f1n]o|arrendatari", RegexOption.IGNORE_CASE);
}
