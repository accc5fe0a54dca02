package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.porter.BookEntry
import com.ralbedor.guard.n1.porter.DestinationArea

/**
 * Click handler for a destination chip (classId 0: a selected area clears to "")
 * or a book entry (classId 1: passed on only while [flag] is set).
 */
class DestinationChipsLambda0 private constructor(
    val classId: Int,
    val onSelect: (Any?) -> Unit,
    val flag: Boolean,
    val item: Any?
) : () -> Any? {

    /**
     * The constructors differ only in argument order; the item type decides which classId is
     * stored.
     */
    constructor(onSelect: (Any?) -> Unit, flag: Boolean, area: DestinationArea) : this(0, onSelect, flag, area)
    constructor(flag: Boolean, onSelect: (Any?) -> Unit, entry: BookEntry) : this(1, onSelect, flag, entry)

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                // With flag set the click sends "" to clear the choice; otherwise it sends the
                // area's wire value.
                onSelect.invoke(if (flag) "" else (item as DestinationArea).wire);
                return Unit
            }

            else -> {
                // With flag unset, clicking an entry does nothing.
                if (flag) {
                    onSelect.invoke(item as BookEntry)
                };
                return Unit
            }
        }
    }
}
