package com.ralbedor.guard.n1.location;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences that record which GPS questions have already been asked.
 */
public final class GpsAskStore {
    public final SharedPreferences prefs;

    public GpsAskStore(Context context) {
        // Renaming this file would make every GPS question count as not yet asked.
        this.prefs = context.getApplicationContext().getSharedPreferences("scg_gps_asks", Context.MODE_PRIVATE);
    }
}
