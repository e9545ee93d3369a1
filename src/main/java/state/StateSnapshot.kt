/*
 * Snapshot of a state type with an optional error message.
 */
package state

class StateSnapshot(val type: String, val error: String?)
