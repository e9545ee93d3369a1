/*
 * Drives DispatchRunnable under Robolectric, one test per kind number or group of kinds, and
 * checks what each kind does to the program's classes, the androidx and io.sentry classes, and
 * shadowed Android services. Each callback appends to seen, which is then compared with the
 * expected sequence. Font and icon tests first register providers, streams or icons on Robolectric
 * shadows.
 */
package app.dispatch

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.Operation
import androidx.fragment.app.SpecialEffects
import androidx.fragment.app.e_2
import androidx.fragment.app.n_2
import androidx.fragment.app.q0_2
import androidx.lifecycle.D_2
import bridge.EntryHandler
import bridge.ReplyGuard
import callbacks.StateCallback
import camera.CameraDetails
import camera.CameraRequest
import camera.StateData
import capture.CameraEntry
import capture.ResultRelay
import capture.StateDispatcher
import channel.MethodResult
import collect.FixedList
import com.google.common.util.concurrent.SettableFuture
import control.ControlState
import control.EntryTarget
import convert.StateConverter
import events.SourceEventDispatcher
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
import io.sentry.android.replay.util.PersistableLinkedList
import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode
import io.sentry.cache.PersistingScopeObserver
import listeners.StateListener
import loading.LoadData
import media.PeriodInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import player.AnalyticsCollector
import player.PlayerImpl
import player.PlayerInternals
import session.ItemProvider
import session.ItemRegistry
import session.SessionController
import session.SessionHolder
import session.SessionImpl
import session.SessionTask
import source.PeriodId
import source.SourceEventListener
import state.StateSnapshot
import surface.SurfaceState
import tracking.PeriodQueueTracker
import webview.Registrar
import webview.WebViewClientApi
import webview.WebViewClientProxy
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    /**
     * Robolectric's application; its packageManager and contentResolver shadows hold what the
     * tests register.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Callbacks append here in firing order; JUnit creates a new instance per test, so each test
     * starts empty.
     */
    private val seen = mutableListOf<Any?>()

    /**
     * Builds one task and runs it on the calling thread; tests with other argument counts call the
     * constructor directly.
     */
    private fun run(target: Any?, argument: Any?, extra: Any?, kind: Int) =
        DispatchRunnable(target, argument, extra, kind).run()

    /**
     * Registers a provider for the emoji font intent; flags decide whether it counts as a system
     * app.
     */
    private fun addProvider(authority: String, flags: Int) {
        val info = ProviderInfo().apply {
            this.authority = authority
            packageName = authority
            name = "Fonts"
            applicationInfo = ApplicationInfo().apply { this.flags = flags }
        }
        // This action must equal the one FontConfigFactory queries, or the shadow returns nothing.
        val intent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply { providerInfo = info })
    }

    private fun loadFont(): ThreadPoolExecutor {
        val pool = ThreadPoolExecutor(1, 1, 0, SECONDS, LinkedBlockingQueue())
        // Bytes are stored as a List, because arrays compare by identity in assertEquals.
        val callback = object : MetadataLoadCallback() {
            override fun onLoaded(font: ByteArray) { seen.add(font.toList()) }
            override fun onFailed(t: Throwable?) { seen += t?.message }
        }
        run(BackgroundLoader(app), callback, pool, 0)
        // awaitTermination is true only once the pool was shut down and drained, so this waits for
        // the result and checks the shutdown.
        assertTrue(pool.awaitTermination(5, SECONDS))
        return pool
    }

    /**
     * With only a flagless provider the load fails with the expected message. Once a system
     * provider and its stream are added, the bytes arrive, even though the flagless provider stays
     * registered.
     */
    @Test fun fontComesOnlyFromSystemProvider() {
        addProvider("user.fonts", 0)
        loadFont()
        assertEquals(listOf("EmojiCompat font provider not available on this device."), seen)
        addProvider("system.fonts", ApplicationInfo.FLAG_SYSTEM)
        val uri = Uri.parse("content://system.fonts/emojicompat-emoji-font")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(7, 8)))
        loadFont()
        assertEquals(listOf(7.toByte(), 8.toByte()), seen[1])
    }

    /**
     * Kind 1: a null first argument sends the list to onResult, and a Throwable sends its message
     * to onError.
     */
    @Test fun relaysResultOrError() {
        val relay = ResultRelay(object : ResultRelay.Callback {
            override fun onResult(result: List<*>?) { seen += result }
            override fun onError(e: Throwable) { seen += e.message }
        })
        run(null, relay, listOf(1), 1)
        run(Exception("bad"), relay, listOf(2), 1)
        assertEquals(listOf(listOf(1), "bad"), seen)
    }

    class Camera(val id: String, val state: String) : CameraEntry, CameraDetails {
        override fun cameraId() = id
        override fun stateData() = StateData(state)
    }

    @Test fun tellsStateOfCameraWithKey() {
        val cameras = arrayListOf(Camera("0", "closed"), Camera("1", "open"))
        // Kind 2 passes the state of the camera whose id equals the key; key 9 matches no camera,
        // so nothing is added.
        run(cameras, D_2 { seen += it }, "1", 2)
        run(cameras, D_2 { seen += it }, "9", 2)
        assertEquals(listOf("open"), seen)
    }

    @Test fun storesQueueAndFindsCurrentPeriod() {
        val internals = PlayerInternals(AnalyticsCollector(PlayerImpl(listOf("a", "b"), 1)))
        val tracker = internals.analyticsCollector.queueTracker
        val a = PeriodId("a")
        val b = PeriodId("b")
        // Timeline [a,b] at index 1 gives uid b, so b is current. The tracker should hold a as
        // playing and b as reading, and copy b into its scratch period.
        run(internals, FixedList.builder<PeriodId>().add(a, b), b, 3)
        assertEquals(
            listOf(a, b, b, "b"),
            listOf(tracker.playingPeriod, tracker.readingPeriod, tracker.currentPeriod, tracker.period.uid)
        )
        assertEquals(setOf(a, b), tracker.timelines.keys)
        // An empty queue with a null argument keeps the playing and reading periods and only
        // empties the queue.
        run(internals, FixedList.builder<PeriodId>(), null, 3)
        assertEquals(listOf(a, b), listOf(tracker.playingPeriod, tracker.readingPeriod))
        assertTrue(tracker.queue.isEmpty())
    }

    @Test fun currentPeriodNeedsTimelineAndMatchingPlayingPeriod() {
        val a = PeriodId("a")
        val empty = FixedList.of<PeriodId>()
        // An empty timeline gives null even though the queue holds a.
        assertNull(PeriodQueueTracker.findCurrentPeriod(PlayerImpl(listOf(), 0), FixedList.of(a), a, PeriodInfo()))
        // With an empty queue, the playing period counts only when its uid equals the timeline's:
        // a matches a, while b gives null.
        assertEquals(a, PeriodQueueTracker.findCurrentPeriod(PlayerImpl(listOf("a"), 0), empty, a, PeriodInfo()))
        assertNull(PeriodQueueTracker.findCurrentPeriod(PlayerImpl(listOf("b"), 0), empty, a, PeriodInfo()))
    }

    /**
     * Kind 4 replies once per guard, so the second result is dropped.
     */
    @Test fun repliesOnce() {
        val guard = ReplyGuard()
        run(guard, MethodResult { seen += it }, hashMapOf("ok" to 1), 4)
        run(guard, MethodResult { seen += it }, hashMapOf("ok" to 2), 4)
        assertEquals(listOf(hashMapOf("ok" to 1)), seen)
    }

    /**
     * Kinds 5 and 9 run the first runnable when the state is active and the second otherwise;
     * ControlState starts inactive.
     */
    @Test fun runsBranchOfActiveState() {
        val control = ControlState {}
        val surface = SurfaceState {}
        surface.active = true
        run(control, Runnable { seen += "control on" }, Runnable { seen += "control off" }, 5)
        run(surface, Runnable { seen += "surface on" }, Runnable { seen += "surface off" }, 9)
        assertEquals(listOf("control off", "surface on"), seen)
    }

    @Test fun completesFutureOfHandledRequest() {
        val done: ResultCompleter = SettableFuture.create()
        DispatchRunnable(ControlState { seen += it }, CameraRequest(), done).run()
        assertNull(done.get(1, SECONDS))
        assertEquals(1, seen.size)
        val failed: ResultCompleter = SettableFuture.create()
        // A throwing handler, here given a null request, fails the future instead of throwing out
        // of run.
        DispatchRunnable(SurfaceState { throw IllegalStateException("busy") }, null, failed).run()
        // Future.get wraps the failure in an ExecutionException, so the handler's exception is its
        // cause.
        val e = runCatching { failed.get(1, SECONDS) }.exceptionOrNull() as ExecutionException
        assertEquals("busy", e.cause?.message)
    }

    @Test fun handsEntryToHandler() {
        val target = object : EntryTarget {}
        val entry = mapOf("k" to "v").entries.first()
        run(EntryHandler { t, e -> seen.add(listOf(t, e)) }, target, entry, 7)
        assertEquals(listOf(listOf(target, entry)), seen)
    }

    /**
     * Kind 10 ends one effect per run; the operation completes only after its last effect ends.
     */
    @Test fun endingTransitionCompletesLastEffect() {
        val operation = Operation(SpecialEffects())
        val first = e_2(operation)
        val last = e_2(operation)
        operation.a.running += listOf(first, last)
        val container = FrameLayout(app)
        val view = View(app)
        container.addView(view)
        // removeView during a started transition keeps the parent set until endViewTransition, so
        // the final null parent shows the transition ended.
        container.startViewTransition(view)
        container.removeView(view)
        run(container, view, first, 10)
        // last is still running, so SpecialEffects.c leaves the operation incomplete.
        assertFalse(operation.complete)
        run(container, view, last, 10)
        assertTrue(operation.complete)
        assertNull(view.parent)
    }

    @Test fun readsEnterCallbackOfPoppedOrIncomingFragment() {
        class Named(val name: String) : Fragment() {
            override fun getEnterTransitionCallback() = name.also { seen += it }
        }
        // Kind 11 reads the second fragment's callback for a pop and the first one's otherwise.
        run(q0_2(Named("in")), q0_2(Named("out")), n_2(true), 11)
        run(q0_2(Named("in")), q0_2(Named("out")), n_2(false), 11)
        assertEquals(listOf("out", "in"), seen)
    }

    @Test fun cachesItemAndRefreshesSession() {
        val impl = SessionImpl(SessionController(ItemRegistry()))
        fun provide(item: Any?) = object : ItemProvider {
            override fun item() = item
            override fun key() = "k"
        }
        // A null item still sets the title but publishes no items.
        run(SessionTask(SessionHolder(impl)), "empty", provide(null), 12)
        assertEquals("empty", impl.title)
        assertTrue(impl.controller.items.isEmpty())
        // A non-null item is cached under its key and published, and the title follows the
        // argument.
        run(SessionTask(SessionHolder(impl)), "song", provide("item"), 12)
        assertEquals(mapOf("k" to "item"), impl.controller.items)
        assertEquals("song", impl.title)
    }

    @Test fun passesLoadEventWithWindowAndPeriod() {
        val period = PeriodId("p")
        val data = LoadData("file:a")
        // Kind 13 passes the dispatcher's window index and period along with the data.
        run(SourceEventDispatcher(3, period), SourceEventListener { w, p, d -> seen.add(listOf(w, p, d)) }, data, 13)
        assertEquals(listOf(listOf(3, period, data)), seen)
    }

    @Test fun sentryStepsReachStandIns() {
        val ndk = NdkScopeObserver()
        run(ndk, byteArrayOf(1), "a.bin", 14)
        assertEquals(listOf("a.bin"), ndk.attachments.keys.toList())

        val strategy = PixelCopyStrategy()
        val view = View(app)
        // Attaching the view to an activity lets isShown be true, which kind 16 needs before it
        // masks a node.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        val pending = ViewHierarchyNode(false)
        val masked = ViewHierarchyNode(true)
        // Kind 15 screenshots the view and masks the pending list; kind 16 then adds the masked
        // node.
        run(strategy, view, listOf(pending), 15)
        run(strategy, view, masked, 16)
        assertTrue(strategy.screenshot != null)
        assertEquals(listOf(pending, masked), strategy.masked)

        // Kind 17 sends what the task throws to the options' logger instead of out of run.
        run(Runnable { error("boom") }, SentryOptions { _, t -> seen += t.message }, "task", 17)
        assertEquals(listOf("boom"), seen)

        val cache = ReplayCache()
        run(PersistableLinkedList(), ReplayRecording(4), cache, 18)
        assertEquals(4, cache.segments.single().segmentId)

        val dir = Files.createTempDirectory("scope").toFile()
        // The expected text relies on the JSON keeping the map's key order.
        run(PersistingScopeObserver(dir), SpanContext("t1", "s1"), object : IScope {}, 19)
        assertEquals("{\"trace_id\":\"t1\",\"span_id\":\"s1\"}", File(dir, "trace.json").readText())
    }

    @Test fun repliesAppIconAsPngBase64() {
        // Only app.icon has an icon; app.unknown and null are both answered with null.
        shadowOf(app.packageManager).setApplicationIcon("app.icon", ColorDrawable(0xff00ff00.toInt()))
        val loader = AppIconLoader(app, Handler(Looper.getMainLooper()))
        for (pkg in listOf("app.icon", "app.unknown", null)) run(loader, pkg, MethodResult { seen += it }, 20)
        // Idling runs whatever the loader posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        val png = Base64.decode(seen[0] as String, Base64.DEFAULT)
        // Bytes 1 to 3 of a PNG signature spell PNG, and the Base64 reply must be a single line.
        assertEquals("PNG", String(png, 1, 3))
        assertFalse((seen[0] as String).contains("\n"))
        assertEquals(listOf(null, null), seen.drop(1))
    }

    @Test fun convertsSnapshotForCallbackAndListener() {
        val snapshot = StateSnapshot("closed", "gone")
        // Kinds 21 and 22 must give the callback and the listener the same map.
        DispatchRunnable(StateDispatcher(), StateConverter, snapshot, StateCallback { seen += it }, 21).run()
        run(StateDispatcher(), snapshot, StateListener { seen += it }, 22)
        val state = mapOf("type" to "closed", "error" to "gone")
        assertEquals(listOf(state, state), seen)
    }

    @Test fun sendsWebViewCallbacksOfRegisteredProxy() {
        // Records only the text after the channel name's last dot, together with the encoded
        // message.
        val registrar = Registrar { channel, message, _ -> seen.add(listOf(channel.substringAfterLast('.'), message)) }
        val proxy = WebViewClientProxy(WebViewClientApi(registrar))
        val webView = WebView(app)
        val cert = object : ClientCertRequest() {
            override fun getKeyTypes() = null
            override fun getPrincipals() = null
            override fun getHost() = ""
            override fun getPort() = 0
            override fun proceed(key: PrivateKey?, chain: Array<X509Certificate>?) {}
            override fun ignore() {}
            override fun cancel() {}
        }
        // The proxy's methods all return null; only its identity matters.
        val load = Proxy.newProxyInstance(
            javaClass.classLoader,
            arrayOf(WebResourceRequest::class.java)
        ) { _, _, _ -> null } as WebResourceRequest
        // Unregistered instances mean nothing is sent, and an error coded missing-instance-error
        // is logged instead.
        run(proxy, webView, cert, 23)
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").single().msg.startsWith("missing-instance-error"))
        // The order of registration gives the ids 0 to 3: proxy, webView, cert, load.
        for (instance in listOf(proxy, webView, cert, load)) registrar.instanceManager.addInstance(instance)
        run(proxy, webView, cert, 23)
        run(proxy, webView, load, 24)
        val sent = listOf(
            listOf("onReceivedClientCertRequest", listOf(0L, 1L, 2L)),
            listOf("requestLoading", listOf(0L, 1L, 3L))
        )
        assertEquals(sent, seen)
    }
}
