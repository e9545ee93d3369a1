/*
 * Tracks which periods a player has queued, playing, reading and current, and maps each known
 * period to a timeline. It also finds the period that matches the player's current timeline
 * position.
 */
package tracking

import collect.FixedList
import media.PeriodInfo
import player.PlayerImpl
import source.PeriodId

/** The player's queue of periods, and the timeline that each known period belongs to. */
class PeriodQueueTracker {
    var queue: FixedList<*> = FixedList.of<PeriodId>()
    var playingPeriod: PeriodId? = null
    var readingPeriod: PeriodId? = null
    var currentPeriod: PeriodId? = null
    val period = PeriodInfo()
    var timelines = mapOf<PeriodId, List<Any?>>()

    fun updateTimelines(timeline: List<Any?>) {
        val known = queue + listOf(playingPeriod, readingPeriod, currentPeriod)
        // Nulls and non-PeriodId entries drop out, and duplicates collapse. For example, queue
        // [a,b] with playing a, reading b and current b gives the keys {a,b}, both mapped to the
        // same timeline.
        timelines = known.filterIsInstance<PeriodId>().associateWith { timeline }
    }

    companion object {
        /**
         * Fills [period] with the player's current uid and returns the queued period with that
         * uid, or the playing one when the queue is empty and it matches; null for an empty timeline.
         */
        fun findCurrentPeriod(
            player: PlayerImpl,
            queue: FixedList<*>?,
            playingPeriod: PeriodId?,
            period: PeriodInfo?
        ): PeriodId? {
            val timeline = player.currentTimeline()
            if (timeline.isEmpty()) return null
            // periodIndex must lie inside the timeline, or this throws.
            val uid = timeline[player.periodIndex]
            period?.uid = uid
            if (queue.isNullOrEmpty()) return playingPeriod?.takeIf { it.uid == uid }
            return queue.filterIsInstance<PeriodId>().find { it.uid == uid }
        }
    }
}
