/*
 * Wraps the throwable of a failed outcome.
 */
package outcome

class FailureResult(val exception: Throwable)
