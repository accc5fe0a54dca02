package com.ralbedor.guard.n1.ayuda;

/**
 * Load result: Ready carries an item, and Unavailable carries nothing.
 */
public interface AyudaLoad {
}
