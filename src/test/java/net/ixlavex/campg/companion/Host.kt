package net.ixlavex.campg.companion

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.WorkManagerInitializer
import androidx.work.impl.WorkManagerImpl
import net.ixlavex.campg.stubs.StubKeyStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        app.applicationInfo.processName = app.packageName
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

    /** Lets the main looper and the app's threads run until [done] holds (10 s at most). */
    fun settle(done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
