/*
 * PeriodId compares by uid only; the listener receives load events.
 */
package source

import loading.LoadData

data class PeriodId(val uid: Any?)

fun interface SourceEventListener {
    fun onDataEvent(windowIndex: Int, periodId: PeriodId?, data: LoadData?)
}
