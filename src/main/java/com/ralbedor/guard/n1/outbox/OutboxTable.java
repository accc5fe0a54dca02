/*
 * Plain holder that describes a table by its name, a columns string and a list of index strings,
 * all set once at construction.
 */
package com.ralbedor.guard.n1.outbox;

import java.util.List;

public final class OutboxTable {
    public OutboxTable(final String name, final String columns, final List<String> indices) {
        this.name = name;
        this.columns = columns;
        this.indices = indices;
    }

    public final String name;

    public final String columns;

    public final List<String> indices;
}
