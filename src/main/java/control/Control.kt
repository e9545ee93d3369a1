/*
 * Control state: a request handler with an active flag, plus a marker interface.
 */
package control

import camera.RequestHandler

class ControlState(val handler: RequestHandler) {
    var active = false
}

interface EntryTarget
