/*
 * Singleton holder with no members beyond its eagerly created INSTANCE.
 */
package com.ralbedor.guard.n1.outbox;

public final class PostOrderAckOutboxLogic {
    public static final PostOrderAckOutboxLogic INSTANCE;

    static {
        INSTANCE = new PostOrderAckOutboxLogic();
    }
}
