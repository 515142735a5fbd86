package net.ixlavex.campg.companion

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @Test
    fun opensWithItsSections() {
        Host()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = Screen.texts(activity)
        for (s in listOf("Account", "Tracing", "Settings", "Open the web apps", "Queue")) assertTrue(s, s in texts)
        assertEquals("AR Playground companion v1.0", activity.title)
    }
}
