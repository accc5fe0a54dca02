package com.ralbedor.guard.n1.security;

import okhttp3.internal.http1.HeadersReader;

public final class AppCheckTokens {

    /**
     * Volatile, so a value written on one thread is seen by others.
     */
    public static volatile HeadersReader held;
}
