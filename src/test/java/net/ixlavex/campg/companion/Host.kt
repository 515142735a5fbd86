package net.ixlavex.campg.companion

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.location.Location
import android.os.Looper
import android.widget.EditText
import java.time.Duration
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import androidx.startup.InitializationProvider
import androidx.work.WorkManagerInitializer
import androidx.work.impl.WorkManagerImpl
import net.ixlavex.campg.stubs.StubKeyStore
import net.ixlavex.campg.stubs.SyncServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part of running the app under Robolectric, shared by the start and the tests: the
 * keystore stand-in, WorkManager's start-up and network, and recorded service starts run through
 * the service.
 */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    private var service: ServiceController<TrackingService>? = null

    init {
        StubKeyStore.install()
        // The app's singletons outlive a Robolectric test; a new phone starts without them.
        TrackingService.running = false
        SampleDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app.applicationInfo.processName = app.packageName
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // androidx.startup remembers what it started in an earlier test of this JVM.
        if (WorkManagerImpl.getInstance() == null) WorkManagerInitializer().create(app)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    lateinit var screen: ActivityController<MainActivity>

    fun launch(intent: Intent? = null): MainActivity {
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return screen.get()
    }

    /** Types [text] into the field whose hint starts with [hint]. */
    fun enter(a: MainActivity, hint: String, text: String) =
        Screen.views(a.window.decorView).filterIsInstance<EditText>().first { it.hint.startsWith(hint) }.setText(text)

    /** Taps [button] as a finger does: a disabled button takes no tap, and this says false. */
    fun tap(a: MainActivity, button: String): Boolean {
        val b = Screen.button(a, button)!!
        if (!b.isEnabled) return false
        b.performClick()
        runServices()
        // The screen redraws 400 ms after a start or stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return true
    }

    /** Pairs through the screen with a fresh code of [server]. */
    fun pair(a: MainActivity, server: SyncServer) {
        enter(a, "Server address", server.site)
        enter(a, "Pairing code", server.newCode())
        tap(a, "Pair")
        settle { Screen.texts(a).any { it.startsWith("Signed in as") } }
    }

    /** Runs the service intents that the app started since the last call; the live service or null. */
    fun runServices(): TrackingService? {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            val c = service ?: Robolectric.buildService(TrackingService::class.java, intent).create().also { service = it }
            c.withIntent(intent).startCommand(0, 1)
            if (shadowOf(c.get()).isStoppedBySelf) { c.destroy(); service = null }
        }
        return service?.get()
    }

    /** Ends a service that the test left running, as the phone would before the next test. */
    fun close() = service?.destroy()

    /** Hands [fixes] to the running service's location callback, as the fused location client does. */
    fun fix(service: TrackingService, vararg fixes: Location) {
        val callback = TrackingService::class.java.getDeclaredField("callback").apply { isAccessible = true }
        (callback.get(service) as LocationCallback).onLocationResult(LocationResult.create(fixes.toList()))
    }

    /** Lets the main looper, its clock and the app's threads run until [done] holds ([ms] at most). */
    fun settle(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
