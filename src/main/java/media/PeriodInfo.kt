/*
 * Holds one mutable uid, which findCurrentPeriod overwrites on each non-empty timeline.
 */
package media

/** The scratch period that a look-up fills. */
class PeriodInfo {
    var uid: Any? = null
}
