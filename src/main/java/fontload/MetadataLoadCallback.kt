/*
 * Receives either the loaded font bytes or the failure.
 */
package fontload

abstract class MetadataLoadCallback {
    abstract fun onLoaded(font: ByteArray)
    abstract fun onFailed(t: Throwable?)
}
