/*
 * Tests TrackingService under Robolectric. Each test signs in to a fresh stub SyncServer, starts
 * tracing through the screen, and reaches into the service by reflection: its plan and updating
 * fields, and its pollSettings method. Location fixes go straight to the service's callback
 * through Host.fix, samples are read back from SampleDb, and server entities are read while
 * holding the server's monitor. tearDown closes any service still running before stopping the
 * server.
 */
package net.ixlavex.campg.companion

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.os.Looper
import android.widget.Spinner
import androidx.work.WorkManager
import java.time.Duration
import net.ixlavex.campg.companion.core.LocationPlan
import net.ixlavex.campg.companion.core.Quantity
import net.ixlavex.campg.companion.core.StepKind
import net.ixlavex.campg.companion.core.StepMode
import net.ixlavex.campg.companion.core.Wire
import org.json.JSONObject
import androidx.appcompat.app.AlertDialog
import net.ixlavex.campg.stubs.SyncServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The service's jobs: trace, notification actions, server settings, local override, status report. */
@RunWith(RobolectricTestRunner::class)
class TracingTest {
    private lateinit var host: Host
    private lateinit var server: SyncServer
    private lateinit var a: MainActivity
    private val prefs get() = Prefs(host.app)

    /**
     * The activity is launched here, so every test works on this one screen.
     */
    @Before fun setUp() { host = Host(); server = SyncServer(0).start(); a = host.launch() }
    @After fun tearDown() { host.close(); server.stop() }

    /**
     * A fused fix at time t and latitude lat, with longitude fixed at 11.0 and an accuracy of 3 m.
     */
    private fun fix(t: Long, lat: Double) = Location("fused").apply {
        time = t; latitude = lat; longitude = 11.0; accuracy = 3f
    }

    /**
     * Grants precise location, signs in only when not already signed in, taps Start tracing and
     * returns the service built from the start intent, failing when none started.
     */
    private fun startTracing(): TrackingService {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!prefs.signedIn) host.pair(a, server)
        host.tap(a, "Start tracing")
        return host.runServices()!!
    }

    private fun entity(uid: String) = synchronized(server) { server.entities[uid] }
    /**
     * Reads a private field of the service by name through reflection; the cast is unchecked, so a
     * wrong T fails only where the value is used.
     */
    private fun <T> field(service: TrackingService, name: String): T =
        @Suppress("UNCHECKED_CAST")
        (TrackingService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service) as T)
    /**
     * The current plan's interval, or null while the service has no plan.
     */
    private fun intervalMs(service: TrackingService) = field<LocationPlan?>(service, "plan")?.intervalMs
    /** The 60 s settings poll's own step. */
    private fun poll(service: TrackingService) {
        // Calls the private poll directly instead of waiting 60 s, then lets the main looper run
        // once, since settle returns as soon as its check is true.
        TrackingService::class.java.getDeclaredMethod("pollSettings").apply { isAccessible = true }.invoke(service)
        host.settle { true }
    }

    @Test
    fun tracesFixesByTheStepPolicyIntoTheBuffer() {
        host.pair(a, server)
        host.tap(a, "Start tracing")
        // Without precise location, tapping Start tracing only shows a dialog and no service runs.
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
        assertFalse(TrackingService.running)

        val service = startTracing()
        assertTrue(TrackingService.running)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Smart step while walking: a fix 1 m on is dropped, one 11 m on is kept.
        host.fix(service, fix(1_000, 48.0), fix(2_000, 48.00001), fix(10_000, 48.0001))
        val db = SampleDb.get(host.app)
        // Two rows are kept: the first fix, and the one 9 s later that lies 11 m on.
        assertTrue(host.settle { db.pendingCount() == 2L })
        assertEquals(listOf(1_000L, 10_000L), db.pending(10).map { it.sample.t })

        host.tap(a, "Stop tracing")
        host.runServices()
        assertFalse(TrackingService.running)
    }

    @Test
    fun notificationActionsPauseResumeAndStop() {
        val service = startTracing()
        val nm = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        fun act(title: String) {
            // Sends the pending intent of the action with this title on notification 1, runs the
            // service starts it causes, and lets the looper run.
            nm.getNotification(1).actions.first { it.title == title }.actionIntent.send()
            host.runServices()
            host.settle { true }
        }
        act("Pause")
        assertTrue(prefs.paused)
        // Pausing turns off the service's updating flag while the service itself keeps running.
        assertFalse(field<Boolean>(service, "updating"))
        assertEquals("Paused · 0 recorded", nm.getNotification(1).extras.getString(Notification.EXTRA_TEXT))
        assertTrue(host.settle { "Service running, paused." in Screen.texts(a) })
        act("Resume")
        assertFalse(prefs.paused)
        assertTrue(field<Boolean>(service, "updating"))
        act("Stop")
        assertFalse(TrackingService.running)
        // Stop makes the service stop itself, so Host destroys it and has no live service left.
        assertEquals(null, host.runServices())
    }

    @Test
    fun settingsPollSeedsThenAppliesTheServersNewSeqAndSignsOutOn401() {
        val service = startTracing()
        val uid = "device:${prefs.deviceId}"
        // The first poll seeds the stored sequence from the server's device entity, and the
        // default plan steps every 2 000 ms.
        assertTrue(host.settle { prefs.serverSettingsSeq != 0L })
        assertEquals(entity(uid)!!.seq, prefs.serverSettingsSeq)
        assertEquals(2_000L, intervalMs(service))

        val payload = JSONObject().put("step", JSONObject().put("kind", "time").put("time", JSONObject().put("v", 30).put("unit", "s")))
        // Pushes a device entity with a 30 s time step and no baseSeq, and keeps the sequence the
        // server assigned.
        val seq = ApiClient(prefs.server!!, prefs.token).push(listOf(Wire.entityItem(uid, "device", payload, 0, "Phone"))).single().seq
        poll(service)
        assertEquals(seq, prefs.serverSettingsSeq)
        // The 30 s time step becomes a 30 000 ms interval.
        assertEquals(30_000L, intervalMs(service))
        host.settle { Screen.texts(a).any { it.startsWith("Source: server (device:${prefs.deviceId}, seq $seq)") } }
        assertTrue(Screen.texts(a).any { "Tracing on, step every 30.0 s" in it && "\nSettings polled " in it })

        server.revokeAll()
        // The poll after the revoke is refused, and the service signs out.
        poll(service)
        assertFalse(prefs.signedIn)
    }

    @Test
    fun uploadTickKeepsItsIntervalThroughTheMinutePolls() {
        val service = startTracing()
        // Five polls a minute apart within the 300 s upload interval.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); poll(service) }
        // Five minutes add up to exactly the 300 s upload interval, so the upload work exists only
        // if the polls did not restart the upload tick.
        assertTrue(WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("upload-now").get().isNotEmpty())
    }

    @Test
    fun localOverrideIsStoredClampedAndReappliedByTheService() {
        val service = startTracing()
        host.tap(a, "Debug: use local override instead of server settings")
        // 10 s is below the range, and the app stores 30 s instead.
        host.enter(a, "Upload interval", "10")
        // Spinner position 4 gives a time step of 5 s, as asserted below.
        Screen.views(a.window.decorView).filterIsInstance<Spinner>().single().setSelection(4)
        host.tap(a, "Apply override")
        val s = prefs.effectiveSettings()
        assertEquals(30, s.uploadIntervalSec)
        assertEquals(StepMode(StepKind.TIME, time = Quantity(5.0, "s")), s.step)
        assertTrue(Screen.texts(a).any { it.startsWith("Source: local override\nTracing on, step every 5.0 s, upload every 30 s") })
        // The running service picks up the override, so the 5 s step becomes a 5 000 ms interval.
        assertEquals(5_000L, intervalMs(service))
    }

    @Test
    fun statusReportReachesTheServerAndIsForcedAfterAnUpload() {
        startTracing()
        val uid = "devstat:${prefs.deviceId}"
        assertTrue(host.settle { entity(uid) != null })
        val first = entity(uid)!!.seq
        // Waits for the first settings poll, so the next status report names the server as its
        // settings source.
        host.settle { prefs.serverSettingsSeq != 0L }
        host.tap(a, "Upload now")
        // Upload now forces a new status push, which the server stores with a higher sequence.
        assertTrue(host.settle { entity(uid)!!.seq > first })
        val status = entity(uid)!!.payload!!
        assertEquals(true, status.getBoolean("tracking"))
        assertTrue(status.getJSONObject("permissions").getBoolean("fineLocation"))
        assertEquals(0, status.getInt("pending"))
        assertEquals("server", status.getString("settingsSource"))
        assertTrue(status.has("battery"))
    }
}
