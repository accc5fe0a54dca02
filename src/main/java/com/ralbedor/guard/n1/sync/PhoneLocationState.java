/*
 * Immutable value of three flags: whether the phone is on duty, whether location is permitted, and
 * whether it is enabled. Equality and hashing cover all three.
 */
package com.ralbedor.guard.n1.sync;

public final class PhoneLocationState {
    public final boolean enabled;
    public final boolean onDuty;
    public final boolean permitted;

    /**
     * Arguments come in the order onDuty, permitted, enabled, though enabled is declared first;
     * callers must follow the constructor order.
     */
    public PhoneLocationState(boolean onDuty, boolean permitted, boolean enabled) {
        this.onDuty = onDuty;
        this.permitted = permitted;
        this.enabled = enabled;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PhoneLocationState)) {
            return false;
        }
        PhoneLocationState phoneLocationState = (PhoneLocationState) obj;
        if (this.onDuty != phoneLocationState.onDuty || this.permitted != phoneLocationState.permitted || this.enabled != phoneLocationState.enabled) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computes (onDuty*31 + permitted)*31 + enabled, with 1231 for true and 1237 for false;
        // all true gives (38161+1231)*31+1231 = 1222383.
        return Boolean.hashCode(this.enabled) + (Boolean.hashCode(this.onDuty) * 31 + Boolean.hashCode(this.permitted)) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("PhoneLocationState(onDuty=");
        sb.append(this.onDuty);
        sb.append(", permitted=");
        sb.append(this.permitted);
        sb.append(", enabled=");
        sb.append(this.enabled);
        sb.append(")");
        return sb.toString();
    }
}
