/*
 * Value holding a list of missing labels; equality, hashing and the text form all come from that
 * list alone.
 */
package com.ralbedor.guard.n1.postorder;

import com.google.android.gms.internal.mlkit_vision_common.zzkd;

import java.util.ArrayList;

public final class ActionFormValidation$MissingRequired extends zzkd {
    public final ArrayList labels;

    public ActionFormValidation$MissingRequired(ArrayList labels) {
        this.labels = labels;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            // Null and other types are unequal; ArrayList equality depends on order, so the same
            // labels in another order differ.
            return (obj == null || !(obj instanceof ActionFormValidation$MissingRequired)) ? false : this.labels.equals(((ActionFormValidation$MissingRequired) obj).labels);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.labels.hashCode();
    }

    @Override
    public final String toString() {
        return "MissingRequired(labels=" + this.labels + ")";
    }
}
