/*
 * Drives MainActivity under Robolectric the way a user would, through Host's enter, tap and
 * settle, against a fresh stub SyncServer for each test. Tests read the screen only through
 * Screen's visible texts and buttons. They then check Prefs, WorkManager's unique work, the
 * intents the app started, dialogs and toasts, or the entities the server stored. setUp must build
 * Host before anything touches the app, because Host clears the singletons and WorkManager state
 * that an earlier test in the same JVM left behind.
 */
package net.ixlavex.campg.companion

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.zxing.client.android.Intents
import net.ixlavex.campg.companion.core.ApiException
import net.ixlavex.campg.companion.core.Sample
import net.ixlavex.campg.stubs.SyncServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The screen's jobs: open, pair three ways, account check, sign out, permissions, web pages, queue. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var host: Host
    private lateinit var server: SyncServer
    /**
     * A getter rather than a field, so each read builds a new Prefs over the app and sees whatever
     * the app has written since.
     */
    private val prefs get() = Prefs(host.app)

    @Before fun setUp() { host = Host(); server = SyncServer(0).start() }
    @After fun tearDown() = server.stop()

    /**
     * The latest dialog Robolectric recorded, which may already be dismissed, so tests check
     * isShowing rather than its mere presence.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun periodic() = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("upload-periodic").get()

    @Test
    fun opensWithItsSections() {
        val texts = Screen.texts(host.launch())
        // Membership is an exact match on whole texts, so a fresh launch's status line must read
        // exactly "Not signed in. " with its trailing space.
        for (s in listOf("Account", "Tracing", "Settings", "Open the web apps", "Queue", "Not signed in. "))
            assertTrue(s, s in texts)
        assertTrue("AR Playground companion v1.0" in texts)
        // The step summary sits inside a longer text, so it is matched as a substring.
        assertTrue(texts.any { "step smart (GPS walking / driving: 5.0 m below 10.0 km/h, 20.0 m above)" in it })
    }

    @Test
    fun pairsByTyping() {
        val a = host.launch()
        // Fills both fields, taps Pair, waits until "Pairing..." has gone, then returns the text
        // shown right after the Pair button, where the outcome appears.
        fun pairWith(address: String, code: String): String {
            host.enter(a, "Server address", address)
            host.enter(a, "Pairing code", code)
            host.tap(a, "Pair")
            host.settle { Screen.texts(a).none { it == "Pairing..." } }
            return Screen.texts(a).let { it[it.indexOf("Pair") + 1] }
        }
        // An empty address is reported even though the code is well formed.
        assertEquals("Enter the server address.", pairWith("", "ABCD2345"))
        assertEquals("The code has 8 letters and digits.", pairWith(server.site, "ABC"))
        // The dashed code passes the local length check, so the message shown is the server's own
        // 403 text.
        assertEquals("Unknown or used pairing code", pairWith(server.site, "ABCD-2345"))
        assertFalse(prefs.signedIn)
        host.pair(a, server)
        assertTrue("Signed in as tester on ${server.site}" in Screen.texts(a))
        // A successful pairing leaves exactly one request under the periodic upload name.
        assertEquals(1, periodic().size)
    }

    @Test
    fun pairsByQrCode() {
        val a = host.launch()
        // Taps the scan button, checks that the activity it started for a result is the ZXing
        // scanner, and hands text back as that scanner's result.
        fun scan(text: String) {
            host.tap(a, "Scan QR code")
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals("com.google.zxing.client.android.SCAN", started.intent.action)
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        }
        scan("hello")
        assertTrue(Screen.texts(a).any { it.startsWith("That QR code is not a pairing code") })
        // A pairing link read by the scanner signs in directly, and the stored server is the
        // link's site.
        scan(server.link(server.newCode()))
        assertTrue(host.settle { "Signed in as tester on ${server.site}" in Screen.texts(a) })
        assertEquals(server.site, prefs.server!!.site)
    }

    @Test
    fun pairsByLinkAfterConfirming() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(server.link(server.newCode())))
        val a = host.launch(link)
        assertTrue(dialog().isShowing)
        assertTrue(server.site in Screen.texts(a))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(host.settle { prefs.signedIn })
        // Waits for the first dialog to close, so that the later check sees either a new dialog or
        // this dismissed one.
        host.settle { !dialog().isShowing }
        host.screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(server.link(server.newCode()))))
        // Once signed in, a second pairing link raises no confirmation dialog.
        assertFalse(dialog().isShowing)
    }

    @Test
    fun resumeRefreshesTheAccountAndDropsARevokedToken() {
        val a = host.launch()
        host.pair(a, server)
        // The pairing's first upload pushes the status before the revoke, so only the resume meets it.
        assertTrue(host.settle { synchronized(server) { server.entities["devstat:${prefs.deviceId}"] } != null })
        // Overwriting the stored username shows that a resume fetches the account again and puts
        // "tester" back.
        prefs.username = "someone else"
        host.screen.pause().resume()
        assertTrue(host.settle { prefs.username == "tester" })
        // After the revoke, the next resume's account check is refused, and the app signs out with
        // the message below.
        server.revokeAll()
        host.screen.pause().resume()
        assertTrue(host.settle { "Not signed in. The server no longer accepts this device. Pair again." in Screen.texts(a) })
        assertFalse(prefs.signedIn)
    }

    @Test
    fun signOutEndsTracingUploadsAndTheServerToken() {
        // Precise location is granted first, because without it Start tracing only shows a dialog
        // and no service starts.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = host.launch()
        host.pair(a, server)
        val token = prefs.token!!
        host.tap(a, "Start tracing")
        assertTrue(host.runServices() != null)
        host.tap(a, "Sign out")
        // The username goes only with the local sign-out; a status push that meets the revoked
        // token first drops the token alone.
        assertTrue(host.settle { prefs.username == null })
        assertNull(host.runServices())
        assertFalse(TrackingService.running)
        assertTrue(periodic().all { it.state == WorkInfo.State.CANCELLED })
        assertFalse(prefs.signedIn)
        // The token kept from before sign-out now gets 401, so sign-out also ended it on the
        // server.
        val e = runCatching { ApiClient(prefs.server!!, token).me() }.exceptionOrNull() as ApiException
        assertEquals(401, e.status)
    }

    @Test
    fun asksEachMissingPermissionInTurnAndOpensBatterySettings() {
        val a = host.launch()
        val app = shadowOf(host.app)
        // Taps Grant permissions, reads the dialog's message, confirms it, lets the main looper
        // run once and returns the message.
        fun ask(): String {
            host.tap(a, "Grant permissions")
            val message = dialog().findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            host.settle { true }
            return message
        }
        assertEquals("Precise location is needed to record where you walk.", ask())
        // The first confirmation asks Android for precise location alone.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(ask().startsWith("To keep recording with the screen off"))
        // Background location is not requested in place; confirming opens the app's details
        // settings instead.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.nextStartedActivity.action)
        app.grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Each grant moves the next tap on to the next missing permission: background location,
        // then physical activity, then notifications.
        assertTrue(ask().startsWith("Physical activity access"))
        app.grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        assertTrue(ask().startsWith("Notifications show the tracing status"))

        host.tap(a, "Allow unrestricted battery use")
        val battery = app.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The battery request names this package as a package: URI.
        assertEquals("package:${host.app.packageName}", battery.dataString)
        host.tap(a, "Open this app's battery settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.nextStartedActivity.action)
    }

    @Test
    fun opensTheServersPages() {
        val a = host.launch()
        host.tap(a, "Viewer")
        // With no address typed and no pairing, the page cannot be built, so only a toast appears.
        assertEquals("Pair with a server first (or type its address).", ShadowToast.getTextOfLatestToast())
        host.enter(a, "Server address", "https://server.example:30443/arpg/api/")
        host.tap(a, "Viewer")
        // A typed address ending in /arpg/api/ opens the page one level up, at /arpg/Viewer.html.
        assertEquals("https://server.example:30443/arpg/Viewer.html", shadowOf(host.app).nextStartedActivity.dataString)
        host.pair(a, server)
        host.tap(a, "AR Playground")
        // After pairing, the page address is built from the stored site.
        assertEquals(server.site + "AR-Playground.html", shadowOf(host.app).nextStartedActivity.dataString)
    }

    @Test
    fun queueShowsCountsAndDeletesAfterConfirming() {
        val db = SampleDb.get(host.app)
        // Three samples at 1, 2 and 3 s; one of them is then marked uploaded, and a day-index
        // state row is saved.
        for (t in 1L..3L) db.insert(Sample(t * 1000, 48.0, 11.0, 5.0))
        db.markUploaded(listOf(db.pending(1).single().id))
        db.saveIndexState("gtrace:x-19700101", JSONObject(), 1)
        val a = host.launch()
        // The count reads pending of total, here 2 of 3.
        assertTrue(Screen.texts(a).any { it.startsWith("Waiting to upload: 2 of 3 stored") })
        host.tap(a, "Delete local samples")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(host.settle { Screen.texts(a).any { it.startsWith("Waiting to upload: 0 of 0 stored") } })
        // Deleting local samples also drops the saved index state.
        assertNull(db.indexState("gtrace:x-19700101"))
    }
}
