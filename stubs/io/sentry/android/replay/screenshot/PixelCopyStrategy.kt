// Stand-in for Sentry: no published Sentry jar holds the minified members that DispatchRunnable calls.
package io.sentry.android.replay.screenshot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode

class PixelCopyStrategy {
    var screenshot: Bitmap? = null
    val masked = mutableListOf<ViewHierarchyNode>()

    companion object {
        /** Draws [view] into the screenshot and masks the [pending] nodes. */
        fun e(strategy: PixelCopyStrategy, view: View, pending: List<ViewHierarchyNode>) {
            val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            strategy.screenshot = bitmap
            strategy.masked.addAll(pending)
        }

        /** Masks [node] when it should be masked and [view] is shown. */
        fun b(strategy: PixelCopyStrategy, view: View, node: ViewHierarchyNode) {
            if (node.shouldMask && view.isShown) strategy.masked.add(node)
        }
    }
}
