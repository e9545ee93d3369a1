/*
 * Assigns identifiers to native instances and encodes outgoing lists by swapping registered
 * instances for those identifiers. Registrar ties one registry to a transport.
 */
package webview

import messaging.MessageTransport
import java.util.IdentityHashMap

/** Native instances known to the other side of the channel, by identifier. */
class InstanceRegistry {
    private val ids = IdentityHashMap<Any, Long>()

    /**
     * Ids count up from 0 in insertion order. Re-adding the same object keeps its id, while equal
     * but distinct objects get separate ids.
     */
    fun addInstance(instance: Any) = ids.getOrPut(instance) { ids.size.toLong() }

    fun containsInstance(instance: Any?) = ids.containsKey(instance)

    fun identifierOf(instance: Any?) = ids[instance]
}

/** Encodes a list, registered instances replaced by their identifiers. */
class MessageCodec(val instances: InstanceRegistry) {
    fun encode(message: Any?) =
        if (message is List<*>) message.map { instances.identifierOf(it) ?: it } else message
}

class Registrar(val messenger: MessageTransport) {
    val instanceManager = InstanceRegistry()

    fun codec() = MessageCodec(instanceManager)
}

class WebViewClientApi(val registrar: Registrar)

class WebViewClientProxy(val api: WebViewClientApi)

class ReplyHandler(val kind: Int, val callback: (Any?) -> Unit) {
    fun reply(message: Any?) = callback(message)
}
