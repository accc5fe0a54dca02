/*
 * Singleton marker for an SOS confirmation that has been given; it carries no data.
 */
package com.ralbedor.guard.n1.incident;

import com.google.android.gms.internal.mlkit_vision_common.zzja;

public final class SosConfirmationDecision$Confirmed extends zzja {
    public static final SosConfirmationDecision$Confirmed INSTANCE = new SosConfirmationDecision$Confirmed();

    @Override
    public final boolean equals(Object other) {
        // Any instance of this class counts as equal, not only INSTANCE.
        return this == other || other instanceof SosConfirmationDecision$Confirmed;
    }

    @Override
    public final int hashCode() {
        // A fixed hash, which keeps hashing consistent with that equality.
        return 1873062080;
    }

    @Override
    public final String toString() {
        return "Confirmed";
    }
}
