/*
 * Copies the vararg elements into a new List, nulls included.
 */
package lists

object ListFactory {
    fun listOf(vararg elements: Any?) = elements.toList()
}
