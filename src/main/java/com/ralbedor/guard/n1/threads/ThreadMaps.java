/*
 * Formats a location as "lat,lng" with six decimals each, such as 1.500000,-2.250000.
 */
package com.ralbedor.guard.n1.threads;

import java.util.Arrays;
import java.util.Locale;

public abstract class ThreadMaps {
    public static String coords(LocationUi ui) {
        // Locale.US keeps the decimal point whatever the device locale.
        Locale locale = Locale.US;
        return String.format(locale, "%.6f,%.6f", Arrays.copyOf(new Object[]{Double.valueOf(ui.getLat()), Double.valueOf(ui.getLng())}, 2));
    }
}
