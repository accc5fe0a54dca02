/*
 * Abstract class whose static initializer sets initialized to zero at load.
 */
package com.ralbedor.guard.n1.ui;

import java.util.ArrayList;

public abstract class StartupIo {
    public static final int initialized;

    static {
        initialized = 0;
        new ArrayList<>();
    }
}
