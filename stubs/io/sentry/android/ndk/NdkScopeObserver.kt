// Stand-in for Sentry: no published Sentry jar holds the minified members that DispatchRunnable calls.
package io.sentry.android.ndk

class NdkScopeObserver {
    val attachments = mutableMapOf<String, ByteArray>()

    companion object {
        fun h(observer: NdkScopeObserver, bytes: ByteArray, fileName: String) {
            observer.attachments[fileName] = bytes
        }
    }
}
