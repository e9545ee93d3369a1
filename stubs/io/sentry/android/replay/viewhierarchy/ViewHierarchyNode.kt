// Stand-in for Sentry: no published Sentry jar holds the minified members that DispatchRunnable calls.
package io.sentry.android.replay.viewhierarchy

class ViewHierarchyNode(val shouldMask: Boolean)
