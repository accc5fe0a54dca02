package com.ralbedor.guard.n1.porter;

/**
 * A step is one of Idle, Reading or Review, each with value equality.
 */
public interface PhotoStep {
}
