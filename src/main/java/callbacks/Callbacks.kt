/*
 * State-map callback, plus a reporter that logs code, message and details under the tag
 * ErrorReporter.
 */
package callbacks

import android.util.Log

fun interface StateCallback {
    fun onState(state: Map<String, Any?>?)
}

object ErrorReporter {
    fun report(code: String, message: String, details: Any?) {
        Log.e("ErrorReporter", "$code: $message $details")
    }
}
