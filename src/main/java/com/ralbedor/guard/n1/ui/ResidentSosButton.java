/*
 * Immutable value describing one resident SOS button: a key, a display label, an icon id and a
 * flag marking the main button. Equality compares all four fields. The hash combines them with
 * multiplier 31 in the order key, label, icon, main, so equal buttons hash alike.
 */
package com.ralbedor.guard.n1.ui;


/**
 * A resident SOS button: its key, label, icon and whether it is the main one.
 */
public final class ResidentSosButton {
  public final String key;
  public final String label;
  public final boolean main;
  public final int icon;

  /**
   * The constructor takes the icon first, unlike the order used by the fields and toString.
   */
  public ResidentSosButton(int icon, String key, String label, boolean main) {
    this.key = key;
    this.label = label;
    this.icon = icon;
    this.main = main;
  }

  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ResidentSosButton)) {
      return false;
    }
    ResidentSosButton residentSosButton = (ResidentSosButton) obj;
    return this.key.equals(residentSosButton.key) && this.label.equals(residentSosButton.label) && this.icon == residentSosButton.icon && this.main == residentSosButton.main;
  }

  public final int hashCode() {
    return ((((this.key.hashCode() * 31) + this.label.hashCode()) * 31 + Integer.hashCode(this.icon)) * 31) + Boolean.hashCode(this.main);
  }

  public final String toString() {
    return "ResidentSosButton(key=" + this.key + ", label=" + this.label + ", icon=" + this.icon + ", main=" + this.main + ")";
  }
}
