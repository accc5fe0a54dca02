package com.ralbedor.guard.n1.ui;

import androidx.activity.BackEventCompat$$ExternalSyntheticOutline0;
import androidx.compose.ui.graphics.Color;

/**
 * Colour tokens of the UI kit, each a packed Compose colour.
 */
public final class KitTokens {
  /**
   * Fields are listed alphabetically here. The constructor, equals, hashCode and toString all use
   * another fixed order that starts at surface.
   */
  public final long action;
  public final long agent;
  public final long agentBg;
  public final long border;
  public final long control;
  public final long dangerBg;
  public final long dangerText;
  public final long fieldEdge;
  public final long inset;
  public final long link;
  public final long muted;
  public final long onAction;
  public final long onLink;
  public final long page;
  public final long successBg;
  public final long successText;
  public final long surface;
  public final long text;
  public final long track;
  public final long warningBg;
  public final long warningText;

  /**
   * All twenty-one arguments are longs, so swapping two still compiles. Order: surface, page,
   * text, muted, border, then the success, warning, link, inset, control, track, agent, fieldEdge,
   * danger and action colours.
   */
  public KitTokens(long surface, long page, long text, long muted, long border, long successBg, long successText, long warningBg, long warningText, long link, long onLink, long inset, long control, long track, long agent, long agentBg, long fieldEdge, long dangerText, long dangerBg, long action, long onAction) {
    this.surface = surface;
    this.page = page;
    this.text = text;
    this.muted = muted;
    this.border = border;
    this.successBg = successBg;
    this.successText = successText;
    this.warningBg = warningBg;
    this.warningText = warningText;
    this.link = link;
    this.onLink = onLink;
    this.inset = inset;
    this.control = control;
    this.track = track;
    this.agent = agent;
    this.agentBg = agentBg;
    this.fieldEdge = fieldEdge;
    this.dangerText = dangerText;
    this.dangerBg = dangerBg;
    this.action = action;
    this.onAction = onAction;
  }

  /**
   * Equal only to another KitTokens whose twenty-one colours all match under Color.equals_impl0. A
   * different class with the same values never matches.
   */
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof KitTokens)) {
      return false;
    }
    KitTokens kitTokens = (KitTokens) other;
    return Color.equals_impl0(this.surface, kitTokens.surface) && Color.equals_impl0(this.page, kitTokens.page) && Color.equals_impl0(this.text, kitTokens.text) && Color.equals_impl0(this.muted, kitTokens.muted) && Color.equals_impl0(this.border, kitTokens.border) && Color.equals_impl0(this.successBg, kitTokens.successBg) && Color.equals_impl0(this.successText, kitTokens.successText) && Color.equals_impl0(this.warningBg, kitTokens.warningBg) && Color.equals_impl0(this.warningText, kitTokens.warningText) && Color.equals_impl0(this.link, kitTokens.link) && Color.equals_impl0(this.onLink, kitTokens.onLink) && Color.equals_impl0(this.inset, kitTokens.inset) && Color.equals_impl0(this.control, kitTokens.control) && Color.equals_impl0(this.track, kitTokens.track) && Color.equals_impl0(this.agent, kitTokens.agent) && Color.equals_impl0(this.agentBg, kitTokens.agentBg) && Color.equals_impl0(this.fieldEdge, kitTokens.fieldEdge) && Color.equals_impl0(this.dangerText, kitTokens.dangerText) && Color.equals_impl0(this.dangerBg, kitTokens.dangerBg) && Color.equals_impl0(this.action, kitTokens.action) && Color.equals_impl0(this.onAction, kitTokens.onAction);
  }

  /**
   * Every colour feeds the hash, from surface first to onAction last, so tokens that are equal
   * also hash alike. A new token must join equals, hashCode and toString together.
   */
  public final int hashCode() {
    int i = Color.$r8$clinit;
    return Long.hashCode(this.onAction) + BackEventCompat$$ExternalSyntheticOutline0.m(this.action, BackEventCompat$$ExternalSyntheticOutline0.m(this.dangerBg, BackEventCompat$$ExternalSyntheticOutline0.m(this.dangerText, BackEventCompat$$ExternalSyntheticOutline0.m(this.fieldEdge, BackEventCompat$$ExternalSyntheticOutline0.m(this.agentBg, BackEventCompat$$ExternalSyntheticOutline0.m(this.agent, BackEventCompat$$ExternalSyntheticOutline0.m(this.track, BackEventCompat$$ExternalSyntheticOutline0.m(this.control, BackEventCompat$$ExternalSyntheticOutline0.m(this.inset, BackEventCompat$$ExternalSyntheticOutline0.m(this.onLink, BackEventCompat$$ExternalSyntheticOutline0.m(this.link, BackEventCompat$$ExternalSyntheticOutline0.m(this.warningText, BackEventCompat$$ExternalSyntheticOutline0.m(this.warningBg, BackEventCompat$$ExternalSyntheticOutline0.m(this.successText, BackEventCompat$$ExternalSyntheticOutline0.m(this.successBg, BackEventCompat$$ExternalSyntheticOutline0.m(this.border, BackEventCompat$$ExternalSyntheticOutline0.m(this.muted, BackEventCompat$$ExternalSyntheticOutline0.m(this.text, BackEventCompat$$ExternalSyntheticOutline0.m(this.page, Long.hashCode(this.surface) * 31, 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31);
  }

  /**
   * Each colour is formatted with Color.toString_impl, not printed as a raw long. The variable
   * names do not follow the output order.
   */
  public final String toString() {
    String stringBuilder = Color.toString_impl(this.surface);
    String stringBuilder2 = Color.toString_impl(this.page);
    String stringBuilder5 = Color.toString_impl(this.text);
    String stringBuilder3 = Color.toString_impl(this.muted);
    String stringBuilder7 = Color.toString_impl(this.border);
    String stringBuilder10 = Color.toString_impl(this.successBg);
    String stringBuilder4 = Color.toString_impl(this.successText);
    String stringBuilder9 = Color.toString_impl(this.warningBg);
    String stringBuilder11 = Color.toString_impl(this.warningText);
    String stringBuilder8 = Color.toString_impl(this.link);
    String stringBuilder12 = Color.toString_impl(this.onLink);
    String stringBuilder17 = Color.toString_impl(this.inset);
    String stringBuilder13 = Color.toString_impl(this.control);
    String stringBuilder18 = Color.toString_impl(this.track);
    String stringBuilder14 = Color.toString_impl(this.agent);
    String stringBuilder15 = Color.toString_impl(this.agentBg);
    String stringBuilder21 = Color.toString_impl(this.fieldEdge);
    String stringBuilder16 = Color.toString_impl(this.dangerText);
    String stringBuilder20 = Color.toString_impl(this.dangerBg);
    String stringBuilder6 = Color.toString_impl(this.action);
    String stringBuilder19 = Color.toString_impl(this.onAction);
    // Labels follow constructor order and must match the property names, or the text misnames the
    // colours.
    StringBuilder sb = new StringBuilder("KitTokens(surface=");
    sb.append(stringBuilder);
    sb.append(", page=");
    sb.append(stringBuilder2);
    sb.append(", text=");
    sb.append(stringBuilder5);
    sb.append(", muted=");
    sb.append(stringBuilder3);
    sb.append(", border=");
    sb.append(stringBuilder7);
    sb.append(", successBg=");
    sb.append(stringBuilder10);
    sb.append(", successText=");
    sb.append(stringBuilder4);
    sb.append(", warningBg=");
    sb.append(stringBuilder9);
    sb.append(", warningText=");
    sb.append(stringBuilder11);
    sb.append(", link=");
    sb.append(stringBuilder8);
    sb.append(", onLink=");
    sb.append(stringBuilder12);
    sb.append(", inset=");
    sb.append(stringBuilder17);
    sb.append(", control=");
    sb.append(stringBuilder13);
    sb.append(", track=");
    sb.append(stringBuilder18);
    sb.append(", agent=");
    sb.append(stringBuilder14);
    sb.append(", agentBg=");
    sb.append(stringBuilder15);
    sb.append(", fieldEdge=");
    sb.append(stringBuilder21);
    sb.append(", dangerText=");
    sb.append(stringBuilder16);
    sb.append(", dangerBg=");
    sb.append(stringBuilder20);
    sb.append(", action=");
    sb.append(stringBuilder6);
    sb.append(", onAction=");
    return BackEventCompat$$ExternalSyntheticOutline0.m(sb, stringBuilder19, ")");
  }
}
