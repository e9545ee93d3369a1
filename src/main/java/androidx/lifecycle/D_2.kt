/*
 * Observer callback through which StateData hands over its value.
 */
package androidx.lifecycle

/** An observer of a value. */
fun interface D_2 {
    fun a(value: Any?)
}
