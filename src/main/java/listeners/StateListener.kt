/*
 * Listener that receives a state map, which may be null.
 */
package listeners

fun interface StateListener {
    fun onState(state: Map<String, Any?>?)
}
