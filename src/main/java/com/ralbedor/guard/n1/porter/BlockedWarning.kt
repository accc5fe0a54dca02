package com.ralbedor.guard.n1.porter

/** A blocked hit held together with the draft it was raised for. */
internal data class BlockedWarning(val draft: PorterDraft, val hit: BlockedHit)
