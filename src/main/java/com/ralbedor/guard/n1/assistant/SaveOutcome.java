package com.ralbedor.guard.n1.assistant;

/**
 * Saved and Failed implement this marker, and callers tell them apart by type.
 */
public interface SaveOutcome {
}
