/*
 * Drives MainActivity under Robolectric by calling its WebView clients, network callback and print
 * bridge directly. It then checks the widgets render draws, the URLs the shadow WebView was asked
 * to load and the jobs ShadowPrintManager recorded. Each test builds a fresh activity, which loads
 * the home URL and starts a version check in onCreate. Callbacks queue work on the main looper, so
 * the helpers idle it after each action before reading the screen.
 */
package com.example

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.print.PrintAttributes
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenu
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers
import stubs.ShadowPrintManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setupActivity runs onCreate through resume, so the home load and the first version check
     * have already started.
     */
    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    private val webView = activity.requireViewById<WebView>(R.id.web_view)
    private val home = "https://webprint.example/portal/home"

    /**
     * jobs lives in a companion object shared by all tests, so it is emptied for each new test
     * instance.
     */
    init {
        ShadowPrintManager.jobs.clear()
    }

    /**
     * Runs everything queued on the paused main looper, including posts from other threads and
     * uiState collection.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = activity.requireViewById<View>(id).visibility == View.VISIBLE
    private fun click(id: Int) = activity.requireViewById<View>(id).performClick().also { idle() }
    /**
     * Clicks the item through the activity's options menu handling, then lets the resulting state
     * render.
     */
    private fun menu(id: Int) = shadowOf(activity).clickMenuItem(id).also { idle() }

    /** A link followed inside the page: the WebView reports it without a loadUrl call. */
    private fun linkTo(url: String) {
        // Reports progress 100 for that URL, so loading ends and the URL becomes the main page's
        // reported location.
        webView.webViewClient.onPageFinished(webView, url)
        idle()
    }

    /**
     * Polls up to 100 times, 50 ms apart, for work that finishes on other threads, such as the
     * version check's HTTP request; fails after that.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /**
     * Calls the bridge installed on that view just as the injected window.print script would,
     * passing the view's current URL.
     */
    private fun printFrom(view: WebView, title: String) {
        (shadowOf(view).getJavascriptInterface("AndroidPrint") as MainActivity.PrintBridge).print(title, view.url)
        idle()
    }

    private fun dialogButton(which: Int) {
        // Acts on the most recently created dialog, whether a print confirmation or an update
        // prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        idle()
    }

    @Test
    fun opensPortalAndShowsPageTitle() {
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        // A start reports progress 10, so the bar stays visible until the later finish sends 100.
        webView.webViewClient.onPageStarted(webView, "https://webprint.example/portal/jobs", null)
        webView.webChromeClient!!.onReceivedTitle(webView, "Antrian Cetak")
        idle()
        assertEquals("Antrian Cetak", activity.actionBar!!.title)
        assertEquals("https://webprint.example/portal/jobs", activity.actionBar!!.subtitle)
        assertTrue(shown(R.id.load_progress))
        linkTo("https://webprint.example/portal/jobs")
        assertFalse(shown(R.id.load_progress))
    }

    @Test
    fun backAndForwardFollowWebViewHistory() {
        val options = RoboMenu(activity)
        activity.onCreateOptionsMenu(options)
        activity.onPrepareOptionsMenu(options)
        assertFalse(options.findItem(R.id.menu_back).isEnabled)
        // canGoBack and goBack use the shadow WebView's history; the linkTo call then pushes the
        // new flags through report into state.
        shadowOf(webView).pushEntryToHistory(home)
        shadowOf(webView).pushEntryToHistory("https://webprint.example/portal/jobs")
        linkTo("https://webprint.example/portal/jobs")
        activity.onPrepareOptionsMenu(options)
        assertTrue(options.findItem(R.id.menu_back).isEnabled)
        assertFalse(options.findItem(R.id.menu_forward).isEnabled)
        menu(R.id.menu_back)
        assertEquals(home, webView.url)
        menu(R.id.menu_forward)
        assertEquals("https://webprint.example/portal/jobs", webView.url)
        menu(R.id.menu_home)
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun swipeReloadsAndSpinnerFollowsPageLoad() {
        val swipe = activity.requireViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The refresh listener is private and normally fired by a pull gesture, so it is read by
        // reflection and called directly.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        idle()
        // One reload comes from the listener, and the spinner stays on until a finish at progress
        // 100.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertTrue(swipe.isRefreshing)
        webView.webViewClient.onPageFinished(webView, home)
        idle()
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun mainFrameErrorShowsPanelAndRetryReloadsFailedPage() {
        val failed = "https://webprint.example/portal/queue"
        // A dynamic proxy implements only the two request methods onReceivedError reads; any other
        // method returns null.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
            when (method.name) {
                "getUrl" -> Uri.parse(failed)
                "isForMainFrame" -> true
                else -> null
            }
        } as WebResourceRequest
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        webView.webViewClient.onReceivedError(webView, request, error)
        idle()
        assertTrue(shown(R.id.error_panel))
        assertEquals("Gagal Mengakses Halaman Web", text(R.id.error_title))
        assertTrue(text(R.id.error_hint).contains("(DNS)"))
        // Retry loads the page that failed, not home, and clears the error panel.
        click(R.id.retry_button)
        assertEquals(failed, shadowOf(webView).lastLoadedUrl)
        assertFalse(shown(R.id.error_panel))
    }

    @Test
    fun lostNetworkShowsOfflinePanelAndReturnReloadsOnce() {
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        // The single callback registered in onCreate.
        val callback = shadowOf(manager).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(1)
        // Makes the jobs page the last reported main-frame URL before going offline.
        linkTo("https://webprint.example/portal/jobs")
        callback.onLost(network)
        idle()
        assertTrue(shown(R.id.error_panel))
        assertEquals("Tidak Terkoneksi ke Internet", text(R.id.error_title))
        callback.onAvailable(network)
        idle()
        assertEquals("https://webprint.example/portal/jobs", shadowOf(webView).lastLoadedUrl)
        assertFalse(shown(R.id.error_panel))
        // A second onAvailable with no offline or error in between loads nothing, so the last
        // loaded URL is still the jobs page.
        linkTo("https://webprint.example/portal/queue")
        callback.onAvailable(network)
        idle()
        assertEquals("https://webprint.example/portal/jobs", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun windowOpenShowsPopupUntilPageClosesIt() {
        // The message carries the transport the way WebView would; onCreateWindow sets the new
        // view on it.
        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(webView.webChromeClient!!.onCreateWindow(webView, false, true, message))
        idle()
        val popup = transport.webView!!
        assertTrue(shown(R.id.popup_panel))
        assertTrue(shown(R.id.popup_progress))
        popup.webChromeClient!!.onReceivedTitle(popup, "Nota 42")
        popup.webViewClient.onPageFinished(popup, "https://webprint.example/nota/42")
        idle()
        assertEquals("Nota 42", text(R.id.popup_title))
        assertEquals("https://webprint.example/nota/42", text(R.id.popup_url))
        assertFalse(shown(R.id.popup_progress))

        // Confirm mode is on by default, so printing from the popup opens the dialog first; the
        // job name is the popup page's title.
        printFrom(popup, "Nota 42")
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Nota 42", ShadowPrintManager.jobs.single().first)

        // window.close from the popup page removes and destroys the popup view.
        popup.webChromeClient!!.onCloseWindow(popup)
        idle()
        assertFalse(shown(R.id.popup_panel))
        assertEquals(0, activity.requireViewById<android.view.ViewGroup>(R.id.popup_container).childCount)
    }

    @Test
    fun printAsksFirstAndUsesSettingsFromPanel() {
        menu(R.id.menu_settings)
        assertTrue(shown(R.id.settings_panel))
        // Child 1 in each group is the second enum constant: A5, LANDSCAPE and MONOCHROME.
        activity.requireViewById<RadioGroup>(R.id.paper_size).getChildAt(1).performClick()
        activity.requireViewById<RadioGroup>(R.id.orientation).getChildAt(1).performClick()
        activity.requireViewById<RadioGroup>(R.id.color_mode).getChildAt(1).performClick()
        click(R.id.settings_close)
        assertFalse(shown(R.id.settings_panel))

        printFrom(webView, "Laporan")
        // Cancel drops the request without any print call.
        dialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(ShadowPrintManager.jobs.isEmpty())

        printFrom(webView, "Laporan")
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        val (name, attributes) = ShadowPrintManager.jobs.single()
        assertEquals("Laporan", name)
        // The chosen size goes through asLandscape, so it keeps the A5 id but is not portrait.
        assertEquals(PrintAttributes.MediaSize.ISO_A5.id, attributes!!.mediaSize!!.id)
        assertFalse(attributes.mediaSize!!.isPortrait)
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, attributes.colorMode)
        assertTrue(shown(R.id.status_banner))
        assertTrue(text(R.id.status_banner).contains("Laporan"))
        click(R.id.status_banner)
        assertFalse(shown(R.id.status_banner))
    }

    @Test
    fun printWithoutConfirmDispatchesAtOnce() {
        // Turns confirm mode off, since PrintConfig defaults it to on, so the print goes out with
        // no dialog.
        click(R.id.confirm_switch)
        printFrom(webView, "Faktur")
        assertEquals("Faktur", ShadowPrintManager.jobs.single().first)
    }

    @Test
    fun versionCheckFromSettingsOffersDownloadForNewerVersion() {
        // The handler reads this variable on each request, so changing it later changes what the
        // next check receives.
        var sheet = "VERSI\n2.0.1"
        // Port 0 lets the system pick a free local port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = sheet.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // Waits for the start-up check against the default settings to finish first.
            waitFor { text(R.id.version_info).contains("sudah menggunakan versi terbaru") }
            activity.requireViewById<EditText>(R.id.sheet_url).setText("http://127.0.0.1:${server.address.port}/sheet.csv")
            activity.requireViewById<EditText>(R.id.download_url).setText("https://downloads.example/apk/2.0.1")
            click(R.id.check_version)
            waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            assertTrue(text(R.id.version_info).contains("v2.0.1"))
            // Download starts a VIEW intent for the download URL typed above.
            dialogButton(AlertDialog.BUTTON_POSITIVE)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://downloads.example/apk/2.0.1", intent.dataString)

            sheet = "Versi,1.0"
            click(R.id.check_version)
            waitFor { text(R.id.version_info).contains("Aplikasi sudah menggunakan versi terbaru (v1.0)") }
            // The latest dialog is still the one already dismissed, so no new update dialog
            // appeared.
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun logShowsEventsNewestFirst() {
        // Each menu action adds a log entry; the first line is the newest and the last is the
        // entry from start-up.
        menu(R.id.menu_settings)
        menu(R.id.menu_home)
        val lines = text(R.id.log_text).lines()
        assertTrue(lines.first().contains("HOME"))
        assertTrue(lines.last().contains("INIT"))
    }
}
