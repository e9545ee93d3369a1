/*
 * Runs one deferred action chosen by the integer kind, reading its three stored objects and
 * casting each to the types that action expects. The objects and kind are fixed at construction,
 * so the caller must pair each kind with objects of the matching types, or run throws
 * ClassCastException at the first cast. The secondary constructors fix the kind at 6 or 8 for the
 * camera-request paths, or drop the converter and forward the rest. Each branch either finishes
 * its work inline or hands the unpacked objects to another component: a completer, a callback, a
 * Sentry helper, a handler post or a message channel.
 */
package app.dispatch

import androidx.fragment.app.e0_2
import androidx.fragment.app.q0_2
import androidx.lifecycle.D_2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

import bridge.BridgeTask
import bridge.EntryHandler
import bridge.MessageChannel
import bridge.ReplyGuard

import callbacks.ErrorReporter
import callbacks.StateCallback

import camera.CameraDetails
import camera.CameraRequest

import capture.CameraEntry
import capture.ResultRelay
import capture.StateDispatcher

import channel.MethodResult

import collect.FixedList
import collect.FixedListBuilder

import control.ControlState
import control.EntryTarget

import convert.StateConverter

import events.SourceEventDispatcher

import fontconfig.FontConfigFactory

import fontload.MetadataLoadCallback

import futures.ResultCompleter

import icons.AppIconLoader

import io.sentry.IScope
import io.sentry.ReplayRecording
import io.sentry.SentryOptions
import io.sentry.SpanContext
import io.sentry.android.ndk.NdkScopeObserver
import io.sentry.android.replay.ReplayCache
import io.sentry.android.replay.screenshot.PixelCopyStrategy
import io.sentry.android.replay.util.ExecutorsKt
import io.sentry.android.replay.util.PersistableLinkedList
import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode
import io.sentry.cache.PersistingScopeObserver

import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.concurrent.ThreadPoolExecutor

import listeners.StateListener

import lists.ListFactory

import loading.LoadData

import media.PeriodInfo

import messaging.MessageTransport

import outcome.FailureResult

import player.PlayerImpl
import player.PlayerInternals

import results.FailureFactory

import session.ItemProvider
import session.SessionImpl
import session.SessionTask

import source.PeriodId
import source.SourceEventListener

import state.StateSnapshot

import surface.SurfaceState

import tracking.PeriodQueueTracker

import util.CallbackStub

import webview.InstanceRegistry
import webview.ReplyHandler
import webview.WebViewClientProxy

/**
 * Runnable that performs one of several deferred actions, selected by [kind],
 * on the objects it was created with.
 */
class DispatchRunnable(
    val target: Any?,
    val argument: Any?,
    val extra: Any?,
    val kind: Int
) : Runnable {
    /**
     * Every kind from 0 to 23 has its own branch, and any other value falls to the else branch.
     * That branch casts to WebView client types, so an unknown kind with other objects fails at
     * its first cast.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Kind 0 sets up font metadata loading on the given thread pool and reports any
                // failure to the callback.
                val loader = target as BackgroundLoader
                val callback = argument as MetadataLoadCallback
                val threadPool = extra as ThreadPoolExecutor
                try {
                    val config = FontConfigFactory.create(loader.context)
                    // A null config is turned into an exception so that it takes the same failure
                    // path as any other error below.
                    if (config == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val metadataLoader = config.metadataLoader as FontMetadataLoader
                    // The executor is assigned under the loader's own lock, so a load that reads
                    // it under the same lock sees the pool before load is called.
                    synchronized(metadataLoader.lock) { metadataLoader.executor = threadPool }
                    config.metadataLoader.load(ForwardingLoadCallback(callback, threadPool))
                } catch (t: Throwable) {
                    // The callback hears about the failure before the pool is shut down, and
                    // neither step runs when loading starts normally.
                    callback.onFailed(t)
                    threadPool.shutdown()
                }
            }
            1 -> {
                // Kind 1 gives the relay's callback one outcome: an error if one is present,
                // otherwise the result list.
                val e = target as Throwable?
                val relay = argument as ResultRelay
                val res = extra as List<*>?
                if (e != null) {
                    relay.callback.onError(e)
                } else {
                    relay.callback.onResult(res)
                }
            }
            2 -> {
                // Kind 2 uses the first entry whose camera id equals key, and a null key only
                // matches an entry whose id is null.
                val list = target as ArrayList<*>
                val owner = argument as D_2
                val key = extra as String?
                try {
                    // If no entry matches, the safe call skips the update. An
                    // IllegalArgumentException raised while searching or updating is dropped, so
                    // the runnable still ends normally.
                    val entry = list.find { (it as CameraEntry).cameraId() == key } as CameraDetails?
                    entry?.stateData()?.h(owner)
                } catch (_: IllegalArgumentException) {}
            }
            3 -> {
                // Kind 3 rebuilds the analytics period queue from the builder and then refreshes
                // timelines against the player's current timeline.
                val internals = target as PlayerInternals
                val builder = argument as FixedListBuilder<*>
                val readingPeriod = extra as PeriodId?
                val collector = internals.analyticsCollector
                val queue = builder.build()
                val tracker = collector.queueTracker
                // The collector must already hold a player, or the non-null assertion throws
                // before the tracker is touched.
                val player = collector.player!!
                // The tracker keeps its own copy of the queue, so later changes to the built list
                // do not reach it.
                tracker.queue = FixedList.copyOf(queue)
                // The playing and reading periods change only for a non-empty queue. In that case
                // readingPeriod must not be null, so an empty queue leaves both periods as they
                // were.
                if (!queue.isEmpty()) {
                    tracker.playingPeriod = queue[0] as PeriodId?
                    tracker.readingPeriod = readingPeriod!!
                }
                // The current period is worked out only when none is set, using the new queue and
                // playing period. An existing value is kept as it is.
                if (tracker.currentPeriod == null) {
                    tracker.currentPeriod = PeriodQueueTracker.findCurrentPeriod(
                        player,
                        tracker.queue as FixedList<*>?,
                        tracker.playingPeriod as PeriodId?,
                        tracker.period as PeriodInfo?
                    )
                }
                tracker.updateTimelines((player as PlayerImpl).currentTimeline())
            }
            4 -> {
                // Kind 4 answers the method call at most once, guarded by the replied flag.
                val aliveDetector = target as ReplyGuard
                val reply = argument as MethodResult
                val result = extra as HashMap<*, *>?
                if (!aliveDetector.replied) {
                    // The flag is set before success is called, so a reply that throws is not
                    // tried again. The exception is logged rather than passed up.
                    aliveDetector.replied = true
                    try { reply.success(result) }
                    catch (_: Exception) { Log.e("AliveDetector", "Reply already submitted") }
                }
            }
            5 -> {
                // Kind 5 reads the active flag at run time and runs exactly one of the two
                // runnables. Kind 9 does the same for a surface state.
                val state = target as ControlState
                val whenActive = argument as Runnable
                val otherwise = extra as Runnable
                if (state.active) whenActive.run() else otherwise.run()
            }
            6 -> {
                // Kind 6 passes the request to the state's handler and settles the completer: null
                // on success, or the exception if a RuntimeException is thrown.
                val state = target as ControlState
                val request = argument as CameraRequest?
                val map = Collections.EMPTY_MAP
                val completer = extra as ResultCompleter
                try {
                    // Only RuntimeException is caught. A checked exception or an Error escapes run
                    // and leaves the completer unsettled.
                    state.handler.handle(request)
                    completer.set(null)
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
            }
            7 -> {
                // Kind 7 passes the target and the map entry, either of which may be null,
                // straight to the entry handler.
                val entryHandler = target as EntryHandler
                val entryTarget = argument as EntryTarget?
                val entry = extra as Map.Entry<*, *>?
                entryHandler.handleEntry(entryTarget, entry)
            }
            8 -> {
                // Kind 8 follows the same request-and-complete pattern as kind 6, using the
                // surface state's handler.
                val state = target as SurfaceState
                val request = argument as CameraRequest?
                val map = Collections.EMPTY_MAP
                val completer = extra as ResultCompleter
                try {
                    state.handler.handle(request)
                    completer.set(null)
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
            }
            9 -> {
                val state = target as SurfaceState
                val whenActive = argument as Runnable
                val otherwise = extra as Runnable
                if (state.active) whenActive.run() else otherwise.run()
            }
            10 -> {
                // Kind 10 ends the container's transition for the view first, and only then calls
                // into the holder.
                val container = target as ViewGroup
                val view = argument as View
                val holder = extra as androidx.fragment.app.e_2
                container.endViewTransition(view)
                holder.c.a.c(holder)
            }
            11 -> {
                // Kind 11 reads the pop flag from info to choose which fragment's enter-transition
                // callback to fetch: the outgoing one when popping, otherwise the incoming one.
                val incoming = target as q0_2
                val outgoing = argument as q0_2
                val info = extra as androidx.fragment.app.n_2
                val incomingFragment = incoming.c
                val outgoingFragment = outgoing.c
                val isPop = info.o
                val impl = e0_2.a
                if (isPop) {
                    outgoingFragment.getEnterTransitionCallback()
                } else {
                    incomingFragment.getEnterTransitionCallback()
                }
            }
            12 -> {
                // Kind 12 updates the session title, caches the provider's item under its key when
                // the item is not null, and then refreshes the controller.
                val task = target as SessionTask
                val title = argument as String?
                val provider = extra as ItemProvider
                val impl = task.holder.impl as SessionImpl
                val controller = impl.controller
                // The title is set even when no item is available. A null title is stored as it
                // is.
                impl.title = title
                val item = provider.item()
                if (item != null) {
                    val registry = controller.registry
                    val key = provider.key()
                    registry.cache.entries.put(key, item)
                    // The controller is marked dirty only when an item was cached, but refresh
                    // runs in both cases.
                    controller.dirty = true
                }
                controller.refresh()
            }
            13 -> {
                // Kind 13 gives the listener the dispatcher's own window index and period id along
                // with the load data, which may be null.
                val dispatcher = target as SourceEventDispatcher
                val res = argument
                val data = extra as LoadData?
                (res as SourceEventListener).onDataEvent(dispatcher.windowIndex, dispatcher.periodId, data)
            }
            // Kinds 14 to 19 pass their three objects, cast to the listed types, to static helpers
            // on the Sentry classes.
            14 -> NdkScopeObserver.h(target as NdkScopeObserver, argument as ByteArray, extra as String)
            15 -> {
                @Suppress("UNCHECKED_CAST")
                val pending = extra as List<Nothing>
                PixelCopyStrategy.e(target as PixelCopyStrategy, argument as View, pending)
            }
            16 -> PixelCopyStrategy.b(target as PixelCopyStrategy, argument as View, extra as ViewHierarchyNode)
            17 -> ExecutorsKt.a(target as Runnable, argument as SentryOptions, extra as String)
            18 -> PersistableLinkedList.a(
                target as PersistableLinkedList,
                argument as ReplayRecording,
                extra as ReplayCache
            )
            19 -> PersistingScopeObserver.b(target as PersistingScopeObserver, argument as SpanContext, extra as IScope)
            20 -> {
                // Kind 20 loads an app's icon and posts its PNG bytes, as Base64 without line
                // breaks, back through the plugin's handler. When the plugin has no context,
                // nothing is posted.
                val plugin = target as AppIconLoader
                val pkg = argument as String?
                val appIconCallback = extra as MethodResult?
                val ctx = plugin.context
                if (ctx != null) {
                    val r: Any? = try {
                        // A null package name throws here, and the catch below turns that into a
                        // failure result, the same as an unknown package.
                        val orig = ctx.packageManager.getApplicationIcon(pkg!!)
                        val bmp = if (orig is BitmapDrawable) orig.bitmap
                            else {
                                val b = Bitmap.createBitmap(
                                    if (orig.intrinsicWidth > 0) orig.intrinsicWidth else 1,
                                    if (orig.intrinsicHeight > 0) orig.intrinsicHeight else 1,
                                    Bitmap.Config.ARGB_8888
                                )
                                val canvas = Canvas(b)
                                // The bounds are set to the full canvas so the drawable scales to
                                // fill the bitmap before it is drawn.
                                orig.setBounds(0, 0, canvas.width, canvas.height)
                                orig.draw(canvas)
                                b
                            }
                        val baos = ByteArrayOutputStream()
                        // PNG is lossless, so the quality argument of 10 does not reduce image
                        // quality here.
                        bmp.compress(Bitmap.CompressFormat.PNG, 10, baos)
                        Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
                    } catch (t: Throwable) { FailureFactory.create(t) }
                    // Any failure becomes a null string, so the callback always gets a result task
                    // once a context exists, with null meaning no icon.
                    val b64 = if (r is FailureResult) null else r as String?
                    plugin.handler.post(BridgeTask(6, appIconCallback, b64))
                }
            }
            21 -> {
                // Kinds 21 and 22 convert the snapshot first, then hand it to the dispatcher for a
                // callback or a listener.
                val dispatcher = target as StateDispatcher
                val state = argument as StateSnapshot?
                val callback = extra as StateCallback?
                dispatcher.dispatchToCallback(StateConverter.convert(state), callback)
            }
            22 -> {
                val dispatcher = target as StateDispatcher
                val state = argument as StateSnapshot?
                val listener = extra as StateListener?
                dispatcher.dispatchToListener(StateConverter.convert(state), listener)
            }
            23 -> {
                // Kind 23 forwards a client-certificate request to the WebView client's channel on
                // the Dart side, but only if the proxy is still registered.
                val proxy = target as WebViewClientProxy
                val webView = argument as WebView
                val request = extra as ClientCertRequest
                val api = proxy.api
                val reply = CallbackStub(15)
                val registrar = api.registrar
                // A proxy missing from the registry cannot be passed over the channel, so an error
                // is reported and nothing is sent.
                if (!(registrar.instanceManager as InstanceRegistry).containsInstance(proxy)) {
                    ErrorReporter.report(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val messenger = registrar.messenger as MessageTransport
                    val codec = registrar.codec()
                    // The arguments travel as one list in a fixed order: proxy, web view, request.
                    // The receiving side reads them by position.
                    MessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                        codec,
                        null
                    ).send(ListFactory.listOf(proxy, webView, request), ReplyHandler(
                        17,
                        reply
                    ))
                }
            }
            else -> {
                // The else branch covers every kind not handled above. It forwards a resource
                // request to the channel of the same name, with the same registry check and
                // argument order as kind 23.
                val proxy = target as WebViewClientProxy
                val webView = argument as WebView
                val req = extra as WebResourceRequest
                val api = proxy.api
                val reply = CallbackStub(15)
                val registrar = api.registrar
                if (!(registrar.instanceManager as InstanceRegistry).containsInstance(proxy)) {
                    ErrorReporter.report(
                        "missing-instance-error",
                        "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val messenger = registrar.messenger as MessageTransport
                    val codec = registrar.codec()
                    MessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                        codec,
                        null
                    ).send(ListFactory.listOf(proxy, webView, req), ReplyHandler(
                        18,
                        reply
                    ))
                }
            }
        }
    }

    /**
     * Only dispatcher, snapshot, callback and kind are stored; the converter is not kept, and kind
     * should be 21 or 22.
     */
    constructor(
        dispatcher: StateDispatcher?,
        converter: StateConverter?,
        snapshot: StateSnapshot?,
        callback: Any?,
        kind: Int
    ) : this(dispatcher, snapshot, callback, kind)

    /**
     * This constructor fixes kind 6, so a control state and request run the handler-and-complete
     * branch.
     */
    constructor(
        state: ControlState?,
        request: CameraRequest?,
        completer: ResultCompleter?
    ) : this(state, request, completer, 6) {
        val map = Collections.EMPTY_MAP
    }

    /**
     * This constructor fixes kind 8, the surface-state version of the same path.
     */
    constructor(
        state: SurfaceState?,
        request: CameraRequest?,
        completer: ResultCompleter?
    ) : this(state, request, completer, 8) {
        val map = Collections.EMPTY_MAP
    }
}
