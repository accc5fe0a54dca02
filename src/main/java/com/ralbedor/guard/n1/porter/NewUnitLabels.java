package com.ralbedor.guard.n1.porter;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

/** Patterns for labels typed when creating a new unit. */
public abstract class NewUnitLabels {

    /** One or two letters, an optional space or dash, then a number with an optional letter. */
    public static final Regex towerLabel = new Regex("^([A-Za-z]{1,2})([ -]?)(\\d+[A-Za-z]?)$");

    /** "casa" followed by whitespace and a name or number. */
    public static final Regex houseLabel = new Regex("^casa\\s+\\S.*$", RegexOption.IGNORE_CASE);
}
