/*
 * Singleton with no other members, created when the class loads.
 */
package com.ralbedor.guard.n1.outbox;

public final class TaskOutboxLogic {
    public static final TaskOutboxLogic INSTANCE;

    static {
        INSTANCE = new TaskOutboxLogic();
    }
}
