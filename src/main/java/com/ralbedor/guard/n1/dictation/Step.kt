package com.ralbedor.guard.n1.dictation

/** Where the plan stands now, and the steps carrying it out. */
data class Step(val session: Session, val effects: List<Effect>)
