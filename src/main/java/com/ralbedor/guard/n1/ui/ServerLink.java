package com.ralbedor.guard.n1.ui;

/**
 * The server link's state for the banner over the list: reachable, unreachable since a given
 * moment, or restored at a given moment.
 */
public interface ServerLink {}
