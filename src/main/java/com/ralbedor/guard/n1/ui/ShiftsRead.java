package com.ralbedor.guard.n1.ui;

/**
 * Where the shift screen's read came from: the server now, the phone's saved read, still
 * loading, or failed.
 */
public interface ShiftsRead {}
