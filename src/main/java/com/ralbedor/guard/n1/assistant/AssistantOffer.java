/*
 * Holds a provider string and a raw list of buttons in final fields, with equality, hash and text
 * all built from both.
 */
package com.ralbedor.guard.n1.assistant;

import java.util.ArrayList;

public final class AssistantOffer {
    public final String provider;
    /**
     * A raw ArrayList held by reference, so equals and hashCode follow its current contents;
     * changing the list after the offer is used as a map key changes its hash.
     */
    public final ArrayList buttons;

    public AssistantOffer(String provider, ArrayList buttons) {
        this.provider = provider;
        this.buttons = buttons;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof AssistantOffer) {
            AssistantOffer assistantOffer = (AssistantOffer) obj;
            if (this.provider.equals(assistantOffer.provider) && this.buttons.equals(assistantOffer.buttons)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        // Same two fields as equals, combined with the 31 multiplier, so equal offers always hash
        // alike.
        return this.buttons.hashCode() + (this.provider.hashCode() * 31);
    }

    public final String toString() {
        return "AssistantOffer(provider=" + this.provider + ", buttons=" + this.buttons + ")";
    }
}
