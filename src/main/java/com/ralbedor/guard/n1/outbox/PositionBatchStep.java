package com.ralbedor.guard.n1.outbox;

/**
 * Marker for batch outcomes; it has no methods, so callers branch on type.
 */
public interface PositionBatchStep {}
