/*
 * Sends an encoded message on a named channel, with an optional reply.
 */
package messaging

import webview.ReplyHandler

/** The engine's side of a message channel. */
fun interface MessageTransport {
    fun send(channel: String, message: Any?, reply: ReplyHandler?)
}
