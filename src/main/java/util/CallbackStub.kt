/*
 * Reply callback that drops every message; kind is only stored.
 */
package util

/** A reply callback that does nothing. */
class CallbackStub(val kind: Int) : (Any?) -> Unit {
    override fun invoke(message: Any?) {}
}
