package com.example

import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    private val webView = activity.requireViewById<WebView>(R.id.web_view)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun opensPortalAndShowsPageTitle() {
        assertEquals("https://webprint.example/portal/home", shadowOf(webView).lastLoadedUrl)
        webView.loadUrl("https://webprint.example/portal/jobs")
        webView.webViewClient.onPageStarted(webView, "https://webprint.example/portal/jobs", null)
        webView.webChromeClient!!.onReceivedTitle(webView, "Antrian Cetak")
        idle()
        assertEquals("Antrian Cetak", activity.actionBar!!.title)
        assertEquals("https://webprint.example/portal/jobs", activity.actionBar!!.subtitle)
    }
}
