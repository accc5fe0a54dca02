package com.ralbedor.guard.n1.threads;

import kotlin.Pair;

public abstract class ThreadScreen {

    /**
     * Volatile, so a write from one thread is seen by others.
     */
    public static volatile Pair showing;
}
