/*
 * Camera request types; StateData hands its stored value to a D_2 observer.
 */
package camera

import androidx.lifecycle.D_2

class CameraRequest

fun interface RequestHandler {
    fun handle(request: CameraRequest?)
}

interface CameraDetails {
    fun stateData(): StateData?
}

class StateData(val value: Any?) {
    /** Gives the value to [owner]. */
    fun h(owner: D_2) = owner.a(value)
}
