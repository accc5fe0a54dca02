package com.ralbedor.guard.n1.scan

/** Timing of the live QR reader. */
object Scan {
    /**
     * How long the same code held in view is not reported again. The recovered build keeps no
     * value for it; two seconds lets a guard who holds the phone still get one report per code.
     */
    const val QR_REPEAT_HOLD_MS = 2_000L
}
