package com.ralbedor.guard.n1.outbox;

import androidx.room.RoomDatabase;

import com.ralbedor.guard.n1.threads.EntityInsertionBinder;

public final class PostOrderAckOutboxDao_Impl {
    public final RoomDatabase __db;
    public final EntityInsertionBinder __insertAdapterOfPostOrderAckOutboxEntity;

    public PostOrderAckOutboxDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        // Passes 11 to EntityInsertionBinder; each outbox DAO uses its own constant.
        this.__insertAdapterOfPostOrderAckOutboxEntity = new EntityInsertionBinder(11);
    }
}
