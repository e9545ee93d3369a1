// Stand-in for Sentry: no published Sentry jar holds the minified members that DispatchRunnable calls.
package io.sentry.android.replay.util

import io.sentry.ReplayRecording
import io.sentry.SentryOptions
import io.sentry.android.replay.ReplayCache
import java.util.LinkedList

object ExecutorsKt {
    /** Runs [task]; a throwable goes to the options' logger. */
    fun a(task: Runnable, options: SentryOptions, taskName: String) {
        try {
            task.run()
        } catch (t: Throwable) {
            options.logger("Failed to execute task $taskName", t)
        }
    }
}

class PersistableLinkedList : LinkedList<ReplayRecording>() {
    companion object {
        /** Adds [recording] and writes the list to [cache]. */
        fun a(list: PersistableLinkedList, recording: ReplayRecording, cache: ReplayCache) {
            list.add(recording)
            cache.segments = list.toList()
        }
    }
}
