/*
 * Turns a snapshot into a type/error map; null gives null.
 */
package convert

import state.StateSnapshot

object StateConverter {
    fun convert(snapshot: StateSnapshot?) =
        snapshot?.let { mapOf("type" to it.type, "error" to it.error) }
}
