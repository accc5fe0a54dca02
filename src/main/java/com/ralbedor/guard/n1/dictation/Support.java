/*
 * Groups three insertion-ordered sets named installed, onTheWay and supported, with equality, hash
 * and text over all three.
 */
package com.ralbedor.guard.n1.dictation;

import java.util.LinkedHashSet;

public final class Support {
    public final LinkedHashSet installed;
    public final LinkedHashSet onTheWay;
    public final LinkedHashSet supported;

    public Support(LinkedHashSet installed, LinkedHashSet onTheWay, LinkedHashSet supported) {
        this.installed = installed;
        this.onTheWay = onTheWay;
        this.supported = supported;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Support) {
            Support support = (Support) obj;
            // Set equality ignores order, so Support values whose sets hold the same members in a
            // different insertion order are still equal, though their toString output differs.
            if (this.installed.equals(support.installed) && this.onTheWay.equals(support.onTheWay) && this.supported.equals(support.supported)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        // Nested 31 multiplier: for set hashes a, b and c the result is (a*31 + b)*31 + c, so 1, 2
        // and 3 give 1026.
        return this.supported.hashCode() + ((this.onTheWay.hashCode() + (this.installed.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "Support(installed=" + this.installed + ", onTheWay=" + this.onTheWay + ", supported=" + this.supported + ")";
    }
}
