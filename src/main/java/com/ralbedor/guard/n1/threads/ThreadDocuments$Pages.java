/*
 * Pairs a list of pages with a total count; equality needs both the list and the total to match,
 * and the hash combines both.
 */
package com.ralbedor.guard.n1.threads;

import androidx.activity.BackEventCompat$$ExternalSyntheticOutline0;

import java.util.ArrayList;

public final class ThreadDocuments$Pages {
    public final ArrayList pages;
    public final int total;

    /**
     * Takes total first, though pages is declared first.
     */
    public ThreadDocuments$Pages(int total, ArrayList pages) {
        this.pages = pages;
        this.total = total;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj == null || !(obj instanceof ThreadDocuments$Pages)) ? false : this.pages.equals(((ThreadDocuments$Pages) obj).pages) && this.total == ((ThreadDocuments$Pages) obj).total;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computes pages.hashCode()*31 + total, so equal lists with equal totals hash the same.
        return Integer.hashCode(this.total) + (this.pages.hashCode() * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Pages(pages=");
        sb.append(this.pages);
        sb.append(", total=");
        return BackEventCompat$$ExternalSyntheticOutline0.m(sb, this.total, ")");
    }
}
