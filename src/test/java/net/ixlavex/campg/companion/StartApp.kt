package net.ixlavex.campg.companion

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start: launches MainActivity as Android does, with the host's part done, then prints the
 * screen and the tracing notification and writes the screen as a PNG; after each tap it prints
 * what the app opened, the permissions it asked for and a toast. Settings: -Dlink=campg://pair?...
 * opens the app with that link; -Dserver=URL and -Dcode=CODE are typed into the pairing fields;
 * -Dgrant=true grants the permissions; -Dtap=A,B taps those buttons (a showing dialog's, then the
 * screen's, then the notification's) in turn, where the scanner returns -Dscan=TEXT and the tap
 * "fixes" hands -Dfixes=LAT:LON,LAT:LON (10 s apart) to the running service; -Dpng=FILE (default
 * target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val host = Host()
        if (System.getProperty("grant") == "true") shadowOf(host.app).grantPermissions(*host.app.packageManager
            .getPackageInfo(host.app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        val intent = Intent(host.app, MainActivity::class.java)
        System.getProperty("link")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        val activity = host.launch(intent)
        System.getProperty("server")?.let { host.enter(activity, "Server address", it) }
        System.getProperty("code")?.let { host.enter(activity, "Pairing code", it) }
        val nm = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        var toast = ShadowToast.getLatestToast()
        var asked = shadowOf(activity).lastRequestedPermission
        // Lets the app run for 2 s, with the service starts it makes, then prints what the phone
        // showed meanwhile besides the screen; returns the activities that the app opened.
        fun run(): List<Intent> {
            host.settle(2_000) { host.runServices(); false }
            val opened = generateSequence { shadowOf(host.app).nextStartedActivity }.toList().asReversed()
            // A permission request shows as the permissions it asks for, below.
            opened.filter { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
                .forEach { println("---- opened: ${it.action} ${it.dataString ?: it.component?.className}") }
            shadowOf(activity).lastRequestedPermission?.takeIf { it !== asked }?.let {
                asked = it; println("---- asks for: ${it.requestedPermissions.joinToString()}")
            }
            ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let {
                toast = it; println("---- toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            return opened
        }
        run()
        for (name in System.getProperty("tap", "").split(',').filter { it.isNotBlank() }) {
            val dialog = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            val button = (-3..-1).mapNotNull { dialog?.getButton(it) }.firstOrNull { it.text == name }
            val action = nm.allNotifications.flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title == name }
            println("---- tap $name")
            when {
                button != null -> button.performClick()
                name == "fixes" -> host.fix(host.runServices()!!, *System.getProperty("fixes").split(',').mapIndexed { i, f ->
                    Location("fused").apply { time = System.currentTimeMillis() + i * 10_000L; accuracy = 3f
                        latitude = f.substringBefore(':').toDouble(); longitude = f.substringAfter(':').toDouble() }
                }.toTypedArray())
                Screen.button(activity, name) != null -> if (!host.tap(activity, name)) println("---- $name is disabled")
                action != null -> action.actionIntent.send()
                else -> error("Nothing named $name to tap")
            }
            val opened = run()
            if (name == "Scan QR code") {
                shadowOf(activity).receiveResult(opened.last(), Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", System.getProperty("scan")))
                run()
            }
        }
        println("---- ${activity.title}")
        Screen.texts(activity).forEach { println(it) }
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let {
            println("---- dialog: ${it.findViewById<android.widget.TextView>(android.R.id.message)?.text}")
        }
        nm.allNotifications.forEach { n ->
            println("---- notification: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)} " +
                n.actions.orEmpty().joinToString(" ") { "[${it.title}]" })
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("png", "target/screen.png"))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screen written to $png")
    }
}
