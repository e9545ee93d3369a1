/*
 * Models fragment operations: SpecialEffects keeps the effects still running, and ending the last
 * one marks an operation complete. Fragment returns whatever enter transition callback it was
 * given.
 */
package androidx.fragment.app

/** Holds the transition impl in use, or null. */
object e0_2 {
    var a: Any? = null
}

/** A fragment's transition info. */
class q0_2(val c: Fragment)

/** Whether a transaction is a pop. */
class n_2(val o: Boolean)

/** A running special effect of an operation. */
class e_2(val c: Operation)

class Operation(val a: SpecialEffects) {
    var complete = false
}

class SpecialEffects {
    val running = mutableSetOf<e_2>()

    /** Ends [effect]; its operation completes when no effect runs any more. */
    fun c(effect: e_2) {
        running.remove(effect)
        // This marks the ended effect's own operation, and does so only once the shared set is
        // empty.
        if (running.isEmpty()) effect.c.complete = true
    }
}

open class Fragment(private val enterTransitionCallback: Any? = null) {
    open fun getEnterTransitionCallback() = enterTransitionCallback
}
