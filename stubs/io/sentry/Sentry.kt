// Stand-in for Sentry: no published Sentry jar holds the minified members that DispatchRunnable calls.
package io.sentry

interface IScope

/** [logger] gets a message and the throwable behind it. */
class SentryOptions(val logger: (String, Throwable) -> Unit)

class SpanContext(val traceId: String, val spanId: String)

class ReplayRecording(val segmentId: Int)
