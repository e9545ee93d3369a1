/*
 * Capture helpers: ResultRelay holds a success/error callback, and StateDispatcher forwards one
 * state map to a callback or a listener.
 */
package capture

import callbacks.StateCallback
import listeners.StateListener

interface CameraEntry {
    fun cameraId(): String?
}

class ResultRelay(val callback: Callback) {
    interface Callback {
        fun onResult(result: List<*>?)
        fun onError(e: Throwable)
    }
}

class StateDispatcher {
    /**
     * A null receiver is skipped, and the map itself may be null.
     */
    fun dispatchToCallback(state: Map<String, Any?>?, callback: StateCallback?) {
        callback?.onState(state)
    }

    fun dispatchToListener(state: Map<String, Any?>?, listener: StateListener?) {
        listener?.onState(state)
    }
}
