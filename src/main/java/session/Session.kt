/*
 * Session classes: SessionController republishes the ItemCache entries into items only when it is
 * marked dirty.
 */
package session

class SessionTask(val holder: SessionHolder)

class SessionHolder(val impl: SessionImpl)

class SessionImpl(val controller: SessionController) {
    var title: String? = null
}

interface ItemProvider {
    fun item(): Any?
    fun key(): Any?
}

class SessionController(val registry: ItemRegistry) {
    var dirty = false
    var items = mapOf<Any?, Any?>()

    /** Publishes the cached items when they changed. */
    fun refresh() {
        if (!dirty) return
        // toMap copies the entries, so later cache changes stay hidden until the next dirty
        // refresh.
        items = registry.cache.entries.toMap()
        dirty = false
    }
}

class ItemRegistry {
    val cache = ItemCache()
}

class ItemCache {
    val entries = mutableMapOf<Any?, Any?>()
}
