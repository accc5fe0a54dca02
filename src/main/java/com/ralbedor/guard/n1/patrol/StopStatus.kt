package com.ralbedor.guard.n1.patrol

/** A checkpoint's place in the round: done, the next one, or still to come. */
enum class StopStatus { Done, Next, Ahead }
