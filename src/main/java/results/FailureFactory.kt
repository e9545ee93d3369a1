/*
 * Wraps a throwable in a FailureResult, which is returned typed only as Any.
 */
package results

import outcome.FailureResult

object FailureFactory {
    fun create(t: Throwable): Any = FailureResult(t)
}
