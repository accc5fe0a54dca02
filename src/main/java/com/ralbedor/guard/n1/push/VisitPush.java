/*
 * Constants for visit pushes: the two accepted type strings and a formatter for display times.
 */
package com.ralbedor.guard.n1.push;

import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class VisitPush {
    public static final Set TYPES = ArraysKt.toSet(new String[]{"visit_expected", "visit_cancelled"});
    /**
     * Gives abbreviated weekday, day, abbreviated month and 24-hour time, with names in the es-CL
     * locale.
     */
    public static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("EEE d MMM HH:mm", Locale.forLanguageTag("es-CL"));
}
