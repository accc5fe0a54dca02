/*
 * postOrderText classifies each line as heading, bullet or plain using the regexes below, then
 * hands its text to inline, which appends it with **…** spans in bold.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/** `**negrita**` → SpanStyle.Bold; se quitan los acentos graves. */
private fun inline(b: AnnotatedString.Builder, s: String) {
    val clean = s.replace("`", "")
    var i = 0
    BOLD.findAll(clean).forEach { m ->
        b.append(clean.substring(i, m.range.first))
        b.withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(m.groupValues[1]) }
        // range.last is inclusive, so +1 resumes after the closing **; for "a **b** c" this
        // appends "a ", a bold "b", and then " c" after the loop.
        i = m.range.last + 1
    }
    b.append(clean.substring(i))
}

/**
 * Post-order → [AnnotatedString]. Encabezados en negrita (sin `#`), bullets con `•`, `**…**`
 * en negrita; se quitan los acentos graves. **No** interpreta GFM.
 */
fun postOrderText(body: String): AnnotatedString = buildAnnotatedString {
    val lines = body.replace("\r\n", "\n").trim().lines()
    lines.forEachIndexed { idx, raw ->
        val line = raw.trimEnd()
        // A run of # with no space after it, or one longer than six, stays plain text.
        val h = HEADING.matchEntire(line)
        when {
            h != null ->
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { inline(this, h.groupValues[1]) }
            // Whitespace is required after the marker, so a line starting with **bold** is not
            // taken as a bullet.
            BULLET.matches(line) ->
                append("• ").also { inline(this, line.replaceFirst(BULLET_MARK, "")) }
            else ->
                inline(this, line)
        }
        if (idx < lines.lastIndex) append('\n')
    }
}

private val HEADING = Regex("^#{1,6}\\s+(.*)$")
private val BULLET = Regex("^\\s*[-*]\\s+.*$")
private val BULLET_MARK = Regex("^\\s*[-*]\\s+")
private val BOLD = Regex("\\*\\*(.+?)\\*\\*")
