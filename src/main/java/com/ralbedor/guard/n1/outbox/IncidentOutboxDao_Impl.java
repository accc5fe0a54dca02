package com.ralbedor.guard.n1.outbox;

import androidx.room.RoomDatabase;

import com.ralbedor.guard.n1.threads.EntityInsertionBinder;

public final class IncidentOutboxDao_Impl {
    public final RoomDatabase __db;
    public final EntityInsertionBinder __insertAdapterOfIncidentOutboxEntity;

    public IncidentOutboxDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        // Each outbox DAO passes its own constant to EntityInsertionBinder; this one passes 3.
        this.__insertAdapterOfIncidentOutboxEntity = new EntityInsertionBinder(3);
    }
}
