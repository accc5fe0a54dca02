/*
 * Small stateless helpers: hash-folding arithmetic, sums of encoded sizes, string-builder appends,
 * a composer group step, and mappings from small integer codes to constant names. No function
 * keeps state between calls. The builder variants change the caller's builder in place, and since
 * most share the name m, the argument types decide which helper a call reaches. One builder
 * variant ends by raising an error built from its text.
 */
@file:JvmName("NetworkType\$EnumUnboxingLocalUtility")

package androidx.work

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.input.key.Key
import androidx.datastore.preferences.protobuf.`CodedOutputStream$OutputStreamEncoder`

/**
 * Folds the double's hash into a running value by adding seed i and then multiplying by i2, with
 * Int overflow wrapping; seed 0 and multiplier 31 give 31 times the hash.
 */
fun m(i: Int, i2: Int, d: Double): Int {
    return (d.hashCode() + i) * i2
}

/**
 * Any text already in the builder becomes the start of the error message.
 */
fun `m$1`(builder: StringBuilder, i: Int, s: String, s2: String, s3: String) {
    builder.append(i)
    builder.append(s)
    builder.append(s2)
    builder.append(s3)
    AnchoredGroupPath.throwIllegalStateException(builder.toString())
    // Not reached: the call above always throws
    throw NullPointerException()
}

fun m(i: Int, i2: Int, i3: Int): Int {
    return `CodedOutputStream$OutputStreamEncoder`.computeTagSize(i) + i2 + i3
}

fun m(i: Int, i2: Int, i3: Int, i4: Int): Int {
    return `CodedOutputStream$OutputStreamEncoder`.computeUInt32SizeNoTag(i) + i2 + i3 + i4
}

fun m(s: String, i: Int, i2: Int): Int {
    return (s.hashCode() + i) * i2
}

fun m(list: List<*>, i: Int, i2: Int): Int {
    return (list.hashCode() + i) * i2
}

/**
 * The remembered value is read only after end(z) closes the current group and the replace group
 * keyed by i has started.
 */
fun m(i: Int, impl: ComposerImpl, z: Boolean): Any? {
    impl.end(z)
    impl.startReplaceGroup(i)
    return impl.rememberedValue()
}

/**
 * Division truncates: (7, 3, 2, 1) gives 21 / 2 = 10, plus 1 = 11, and an i3 of zero throws
 * ArithmeticException.
 */
fun `m$1`(i: Int, i2: Int, i3: Int, i4: Int): Int {
    return i * i2 / i3 + i4
}

fun m(i: Int, i2: Int, s: String, s2: String): String {
    return StringBuilder(s).append(i).append(s2).append(i2).toString()
}

fun m(c: Class<*>, builder: StringBuilder): String {
    builder.append(c.canonicalName)
    return builder.toString()
}

fun m(builder: StringBuilder, s: String, c: Char): String {
    builder.append(s)
    builder.append(c)
    return builder.toString()
}

fun m(s: String) = StringBuilder().append(s)

fun m(s: String, s2: String) = StringBuilder().append(s).append(s2)

fun m(i: Int, i2: Int, i3: Int, i4: Int, i5: Int) {
    Key(i)
    Key(i2)
    Key(i3)
    Key(i4)
    Key(i5)
}

/**
 * Throws for any non-null argument; null returns quietly.
 */
fun m(o: Any?) {
    if (o != null) throw ClassCastException()
}

fun m(builder: StringBuilder, i: Int, s: String, s2: String, s3: String) {
    builder.append(i)
    builder.append(s)
    builder.append(s2)
    builder.append(s3)
}

fun m(builder: StringBuilder, s: String, s2: String, s3: String, s4: String) {
    builder.append(s)
    builder.append(s2)
    builder.append(s3)
    builder.append(s4)
}

/**
 * Codes outside 1 to 3, including 0, give the text "null" rather than a null reference; the two
 * mappings below follow the same rule.
 */
fun stringValueOf(i: Int) = when (i) {
    1 -> "CROSSED"
    2 -> "NOT_CROSSED"
    3 -> "COLLAPSED"
    else -> "null"
}

fun `stringValueOf$2`(i: Int) = when (i) {
    1 -> "Measuring"
    2 -> "LookaheadMeasuring"
    3 -> "LayingOut"
    4 -> "LookaheadLayingOut"
    5 -> "Idle"
    else -> "null"
}

fun `stringValueOf$5`(i: Int) = when (i) {
    1 -> "NOT_REQUIRED"
    2 -> "CONNECTED"
    3 -> "UNMETERED"
    4 -> "NOT_ROAMING"
    5 -> "METERED"
    6 -> "TEMPORARILY_UNMETERED"
    else -> "null"
}
