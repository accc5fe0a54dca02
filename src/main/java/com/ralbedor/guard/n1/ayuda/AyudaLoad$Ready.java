/*
 * The loaded state of an Ayuda item, holding the AyudaItemDto and a fresh flag, with equality,
 * hash and text built from both fields.
 */
package com.ralbedor.guard.n1.ayuda;

import com.ralbedor.guard.n1.api.AyudaItemDto;
import com.ralbedor.guard.n1.api.AyudaItemDto$Companion;

public final class AyudaLoad$Ready implements AyudaLoad {
    public final AyudaItemDto item;
    public final boolean fresh;

    static {
        // Touches the companion so AyudaItemDto is initialised with this class.
        AyudaItemDto$Companion companion = AyudaItemDto.Companion;
    }

    public AyudaLoad$Ready(AyudaItemDto item, boolean fresh) {
        this.item = item;
        this.fresh = fresh;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof AyudaLoad$Ready) {
            AyudaLoad$Ready ready = (AyudaLoad$Ready) obj;
            // item is compared with equals rather than identity, so two separately built items
            // with equal contents still make equal Ready values.
            if (this.item.equals(ready.item) && this.fresh == ready.fresh) {
                return true;
            }
        }
        return false;
    }

    /**
     * Item hash times 31 plus the flag's hash, built from the same two fields as equals so equal
     * Ready values hash alike.
     */
    public final int hashCode() {
        return Boolean.hashCode(this.fresh) + (this.item.hashCode() * 31);
    }

    public final String toString() {
        return "Ready(item=" + this.item + ", fresh=" + this.fresh + ")";
    }
}
