package net.ixlavex.campg.companion

import android.app.Activity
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

/**
 * The start: launches MainActivity as Android does, with the host's part done, then prints the
 * screen and writes it as a PNG. Settings: -Dlink=campg://pair?... opens the app with that link;
 * -Dserver=URL and -Dcode=CODE are typed into the pairing fields; -Dgrant=true grants the
 * permissions; -Dtap=A,B taps those buttons (a showing dialog's first) in turn, where the scanner
 * returns -Dscan=TEXT and the tap "fixes" hands -Dfixes=LAT:LON,LAT:LON (10 s apart) to the
 * running service; -Dpng=FILE (default target/screen.png).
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
        host.settle(2_000) { false }
        for (name in System.getProperty("tap", "").split(',').filter { it.isNotBlank() }) {
            val dialog = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            val button = (-3..-1).mapNotNull { dialog?.getButton(it) }.firstOrNull { it.text == name }
            println("---- tap $name")
            when {
                button != null -> button.performClick()
                name == "fixes" -> host.fix(host.runServices()!!, *System.getProperty("fixes").split(',').mapIndexed { i, f ->
                    Location("fused").apply { time = System.currentTimeMillis() + i * 10_000L; accuracy = 3f
                        latitude = f.substringBefore(':').toDouble(); longitude = f.substringAfter(':').toDouble() }
                }.toTypedArray())
                else -> host.tap(activity, name)
            }
            if (name == "Scan QR code") shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
                Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", System.getProperty("scan")))
            host.settle(2_000) { false }
        }
        println("---- ${activity.title}")
        Screen.texts(activity).forEach { println(it) }
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let {
            println("---- dialog: ${it.findViewById<android.widget.TextView>(android.R.id.message)?.text}")
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("png", "target/screen.png"))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screen written to $png")
    }
}
