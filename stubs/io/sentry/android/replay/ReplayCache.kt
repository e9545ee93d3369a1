// Stand-in for Sentry: no published Sentry jar holds the minified members that DispatchRunnable calls.
package io.sentry.android.replay

import io.sentry.ReplayRecording

class ReplayCache {
    var segments = listOf<ReplayRecording>()
}
