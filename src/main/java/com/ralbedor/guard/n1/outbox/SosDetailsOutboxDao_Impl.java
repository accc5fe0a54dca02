package com.ralbedor.guard.n1.outbox;

import androidx.room.RoomDatabase;

import com.ralbedor.guard.n1.threads.EntityInsertionBinder;

public final class SosDetailsOutboxDao_Impl {
    public final RoomDatabase __db;
    public final EntityInsertionBinder __insertAdapterOfSosDetailsOutboxEntity;

    public SosDetailsOutboxDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        // Passes 14 to EntityInsertionBinder; each outbox DAO uses its own constant.
        this.__insertAdapterOfSosDetailsOutboxEntity = new EntityInsertionBinder(14);
    }
}
