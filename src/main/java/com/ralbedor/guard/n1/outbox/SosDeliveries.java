/*
 * Process-wide concurrent map from string keys to string values, shared by all callers.
 */
package com.ralbedor.guard.n1.outbox;

import java.util.concurrent.ConcurrentHashMap;

public final class SosDeliveries {
    static {
        deliveries = new ConcurrentHashMap<>();
    }

    public static final ConcurrentHashMap<String, String> deliveries;
}
