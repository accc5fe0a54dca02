/*
 * Immutable pair telling how a choice key's legend is drawn, an icon flag and a text scale,
 * compared by value.
 */
package com.ralbedor.guard.n1.ui.simple;

/** How a choice key's legend fits: whether it shows an icon, and the text scale. */
public final class ChoiceKeyFit {
    public final boolean icon;

    public final float scale;

    /**
     * The argument order is scale first, then icon, which differs from the field order.
     */
    public ChoiceKeyFit(float scale, boolean icon) {
        this.icon = icon;
        this.scale = scale;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChoiceKeyFit)) return false;
        ChoiceKeyFit that = (ChoiceKeyFit) o;
        if (this.icon != that.icon) return false;
        // Float.compare treats NaN as equal to NaN and 0.0f as unequal to -0.0f, which matches
        // Float.hashCode.
        if (Float.compare(this.scale, that.scale) != 0) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int r = 0;
        r = 31 * r + Boolean.hashCode(this.icon);
        r = 31 * r + Float.hashCode(this.scale);
        return r;
    }

    @Override
    public String toString() {
        return "ChoiceKeyFit(icon=" + this.icon + ", scale=" + this.scale + ")";
    }
}
