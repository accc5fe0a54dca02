package com.ralbedor.guard.n1.map

/** How a checkpoint is drawn on the round map. */
enum class PointMark { Confirmed, Queued, Next, Ahead }
