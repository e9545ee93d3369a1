/*
 * Surface state: a request handler plus a flag that marks it active.
 */
package surface

import camera.RequestHandler

class SurfaceState(val handler: RequestHandler) {
    var active = false
}
