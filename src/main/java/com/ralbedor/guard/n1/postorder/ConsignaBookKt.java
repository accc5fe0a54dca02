/*
 * Line patterns for level one-two headings, level three-six headings and numbered or bulleted
 * items, each capturing the text after the marker; MARKS matches runs of combining marks.
 */
package com.ralbedor.guard.n1.postorder;

import kotlin.text.Regex;

public abstract class ConsignaBookKt {
    public static final Regex SECTION = new Regex("^#{1,2}\\s+(.*)$");
    public static final Regex SUBTITLE = new Regex("^#{3,6}\\s+(.*)$");
    public static final Regex ITEM = new Regex("^\\s*(?:\\d+[.)]|[-*•])\\s+(.*)$");
    public static final Regex MARKS = new Regex("\\p{M}+");
}
