/*
 * Holds the window index and period id that accompany source events.
 */
package events

import source.PeriodId

class SourceEventDispatcher(val windowIndex: Int, val periodId: PeriodId?)
