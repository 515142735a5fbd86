// Stand-in for com.google.androidbrowserhelper's TwaLauncher, which no registry here serves: it
// opens the page as a Custom Tab through androidx.browser, the fallback the real launcher uses when
// the site publishes no Digital Asset Links.
package com.google.androidbrowserhelper.trusted

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

class TwaLauncher(private val context: Context) {
    fun launch(uri: Uri) {
        CustomTabsIntent.Builder().build().launchUrl(context, uri)
    }
}
