package com.ralbedor.guard.n1.porter

/** A read plate and the number of repairs applied to it. */
data class PlateRead(val plate: String, val repairs: Int)
