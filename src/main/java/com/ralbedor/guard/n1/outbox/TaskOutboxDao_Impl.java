package com.ralbedor.guard.n1.outbox;

import androidx.room.RoomDatabase;

import com.ralbedor.guard.n1.threads.EntityInsertionBinder;

public final class TaskOutboxDao_Impl {
    public final RoomDatabase __db;
    public final EntityInsertionBinder __insertAdapterOfTaskOutboxEntity;

    public TaskOutboxDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        // Passes 15 to EntityInsertionBinder; each outbox DAO uses its own constant.
        this.__insertAdapterOfTaskOutboxEntity = new EntityInsertionBinder(15);
    }
}
