/*
 * Success result with no data, shared through the single INSTANCE.
 */
package com.ralbedor.guard.n1.postorder;

import com.google.android.gms.internal.mlkit_vision_common.zzkd;

public final class ActionFormValidation$Ok extends zzkd {
    public static final ActionFormValidation$Ok INSTANCE = new ActionFormValidation$Ok();

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any instance of this class counts as equal, so a second instance would still match
        // INSTANCE.
        return (obj == null || !(obj instanceof ActionFormValidation$Ok)) ? false : true;
    }

    @Override
    public final int hashCode() {
        // A fixed hash fits every instance being equal.
        return -1027231724;
    }

    @Override
    public final String toString() {
        return "Ok";
    }
}
