package com.ralbedor.guard.n1.ui;

/**
 * A change reported for the queues.
 */
public interface QueueChange {
}
