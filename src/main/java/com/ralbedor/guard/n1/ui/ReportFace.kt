/*
 * Display plate for a report: a mark, short words and a full sentence.
 */
package com.ralbedor.guard.n1.ui

data class ReportFace(val mark: ReportMark, val words: String, val sentence: String)
