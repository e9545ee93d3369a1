/*
 * Player types: PlayerImpl exposes a timeline of period uids, and each AnalyticsCollector owns its
 * own PeriodQueueTracker.
 */
package player

import tracking.PeriodQueueTracker

/** A player over [timeline], the uids of its periods, playing the one at [periodIndex]. */
class PlayerImpl(val timeline: List<Any?>, val periodIndex: Int) {
    fun currentTimeline() = timeline
}

class AnalyticsCollector(val player: PlayerImpl?) {
    val queueTracker = PeriodQueueTracker()
}

class PlayerInternals(val analyticsCollector: AnalyticsCollector)
