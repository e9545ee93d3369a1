/*
 * Channel helpers: BridgeTask delivers a reply when run, MessageChannel encodes and sends on a
 * named channel, and ReplyGuard records whether a reply went out.
 */
package bridge

import channel.MethodResult
import control.EntryTarget
import messaging.MessageTransport
import webview.MessageCodec
import webview.ReplyHandler

/** A reply posted to a handler; kind 6 sends [argument] to the [target] result. */
class BridgeTask(val kind: Int, val target: Any?, val argument: Any?) : Runnable {
    override fun run() {
        // Every other kind does nothing, and a null target skips the call.
        if (kind == 6) (target as MethodResult?)?.success(argument)
    }
}

fun interface EntryHandler {
    fun handleEntry(target: EntryTarget?, entry: Map.Entry<*, *>?)
}

class MessageChannel(
    val messenger: MessageTransport,
    val name: String,
    val codec: MessageCodec,
    val taskQueue: Any?
) {
    fun send(message: Any?, reply: ReplyHandler?) = messenger.send(name, codec.encode(message), reply)
}

class ReplyGuard {
    var replied = false
}
