/*
 * Loads the emoji font bytes from a content provider on an executor, and reports either the bytes
 * or the failure to a MetadataLoadCallback. ForwardingLoadCallback relays that one result and then
 * shuts its pool down.
 */
package app.dispatch

import android.content.Context
import android.net.Uri
import fontload.MetadataLoadCallback
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

class BackgroundLoader(val context: Context)

/** Reads the emoji font from the provider at [authority], on [executor]. */
class FontMetadataLoader(val context: Context, val authority: String) {
    val lock = Any()
    var executor: Executor? = null

    fun load(callback: MetadataLoadCallback) {
        // executor must be set before load is called, or !! throws here on the caller's thread.
        synchronized(lock) { executor!! }.execute {
            runCatching {
                val uri = Uri.parse("content://$authority/emojicompat-emoji-font")
                // A null stream fails the !! and reaches onFailed like any other exception.
                context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            }.fold(callback::onLoaded, callback::onFailed)
        }
    }
}

/** Passes both results on, then shuts the pool down. */
class ForwardingLoadCallback(
    val callback: MetadataLoadCallback,
    val threadPool: ThreadPoolExecutor
) : MetadataLoadCallback() {
    override fun onLoaded(font: ByteArray) {
        callback.onLoaded(font)
        threadPool.shutdown()
    }

    override fun onFailed(t: Throwable?) {
        callback.onFailed(t)
        threadPool.shutdown()
    }
}
