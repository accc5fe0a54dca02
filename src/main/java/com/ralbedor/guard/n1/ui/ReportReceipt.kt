package com.ralbedor.guard.n1.ui

// The report's type and the sent counter taken before the action, to read the
// outcome against.
internal data class ReportReceipt(val typeKey: String, val sentBefore: Int)
