/*
 * The success result of a save as one shared instance; any Saved equals any other Saved and all
 * hash to the same fixed constant.
 */
package com.ralbedor.guard.n1.assistant;

public final class SaveOutcome$Saved implements SaveOutcome {
    public static final SaveOutcome$Saved INSTANCE = new SaveOutcome$Saved();

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SaveOutcome$Saved)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return -45674821;
    }

    public final String toString() {
        return "Saved";
    }
}
