/*
 * Flattens an activity's view tree into what a user could read, so tests find texts and buttons
 * without view ids. views walks depth first, dropping any view that is not VISIBLE together with
 * its whole subtree; texts and button build on that order.
 */
package net.ixlavex.campg.companion

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/** The screen as a user reads it: each visible text, field hint and button, in order. */
object Screen {
    fun views(v: View): List<View> =
        if (v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * An EditText gives its typed text, or its hint when it is empty; empty strings are dropped,
     * so blank views do not shift positions that tests count on.
     */
    fun texts(a: Activity): List<String> = views(a.window.decorView).mapNotNull {
        when (it) {
            is EditText -> it.text.toString().ifEmpty { it.hint?.toString() }
            is TextView -> it.text.toString()
            else -> null
        }
    }.filter { it.isNotEmpty() }

    /**
     * Needs an exact text match and takes the first match in tree order; a hidden button gives
     * null.
     */
    fun button(a: Activity, text: String): Button? =
        views(a.window.decorView).filterIsInstance<Button>().firstOrNull { it.text == text }
}
