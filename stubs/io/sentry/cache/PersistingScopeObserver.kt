// Stand-in for Sentry: no published Sentry jar holds the minified members that DispatchRunnable calls.
package io.sentry.cache

import io.sentry.IScope
import io.sentry.SpanContext
import org.json.JSONObject
import java.io.File

class PersistingScopeObserver(val directory: File) {
    companion object {
        /** Writes the trace and span ids to trace.json. */
        fun b(observer: PersistingScopeObserver, spanContext: SpanContext, scope: IScope) {
            val json = JSONObject(mapOf("trace_id" to spanContext.traceId, "span_id" to spanContext.spanId))
            File(observer.directory, "trace.json").writeText(json.toString())
        }
    }
}
