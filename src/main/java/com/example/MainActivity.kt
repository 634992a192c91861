/*
 * Runs a web printing portal in a WebView and keeps all screen state in WebPrintViewModel.
 * WebView, network, menu and widget callbacks call view-model methods, and a main-thread coroutine
 * collects uiState so render can redraw every widget. A page's window.open opens a second WebView
 * in the popup panel. After each load, the page's window.print is replaced by a call into the
 * AndroidPrint bridge. The bridge gets a pending request from the view model and prints it at once
 * or after a confirm dialog, with dispatchPrint turning the current settings into PrintAttributes.
 */
package com.example

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Message
import android.print.PrintAttributes
import android.print.PrintJob
import android.print.PrintManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.model.PaperSizeOption
import com.example.model.PendingPrintRequest
import com.example.model.PrintColorOption
import com.example.model.PrintOrientation
import com.example.model.PrintSourceType
import com.example.version.AppVersionManager
import com.example.viewmodel.AppVersionState
import com.example.viewmodel.WebPrintUiState
import com.example.viewmodel.WebPrintViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Layar tunggal aplikasi: meneruskan event WebView, jaringan dan pengguna ke WebPrintViewModel,
 * lalu menggambar uiState kembali ke tampilan.
 */
class MainActivity : Activity(), ViewModelStoreOwner {

    /**
     * A fresh store for each activity instance, cleared in onDestroy, so the view model and its
     * state live only as long as this activity object.
     */
    override val viewModelStore = ViewModelStore()
    private lateinit var viewModel: WebPrintViewModel
    /**
     * The main page view; it is assigned in onCreate before the network callback is registered,
     * since onAvailable loads into it.
     */
    private lateinit var webView: WebView
    /**
     * The single window.open view, or null when no popup is open; closePopup is what clears it.
     */
    private var popupWebView: WebView? = null
    /**
     * State drawn by the previous render call, null before the first; used only to spot changes in
     * the back/forward flags.
     */
    private var shown: WebPrintUiState? = null
    /**
     * The version state object an update dialog was last shown for; it is compared by identity, so
     * each new state object can prompt once.
     */
    private var notifiedVersion: AppVersionState? = null
    /**
     * Main.immediate keeps collection on the main thread; the scope is cancelled in onDestroy so
     * render stops with the activity.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main.immediate)

    /**
     * Connectivity callbacks arrive off the main thread, so each one hops to the UI thread before
     * touching the view model or WebView.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = runOnUiThread {
            // A non-null result is a URL to reload; the view-model test expects one only after the
            // app was offline or showed an error, so a plain reconnect reloads nothing.
            viewModel.onNetworkConnectivityChanged(true)?.let { webView.loadUrl(it) }
        }

        override fun onLost(network: Network) = runOnUiThread { viewModel.onNetworkConnectivityChanged(false) }
    }

    /**
     * The view model is fetched before setUpWebView because every WebView callback calls it, and
     * uiState is collected before the first loadUrl so that load's changes are drawn.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        viewModel = ViewModelProvider(this)[WebPrintViewModel::class.java]
        webView = requireViewById<WebView>(R.id.web_view)
        setUpWebView(webView, popup = false)

        // The view model is told first so the spinner state is set, then the page reloads; the
        // spinner turns off again when the reload reports progress 100.
        requireViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            viewModel.onSwipeRefreshTriggered()
            webView.reload()
        }
        // Loads the URL the view model returns for the error screen, which the activity test
        // expects to be the page that failed.
        requireViewById<Button>(R.id.retry_button).setOnClickListener { webView.loadUrl(viewModel.onRetryFromErrorScreen()) }
        requireViewById<Button>(R.id.popup_close).setOnClickListener { closePopup() }
        requireViewById<TextView>(R.id.status_banner).setOnClickListener { viewModel.clearStatusBanner() }
        requireViewById<Button>(R.id.settings_close).setOnClickListener { viewModel.setShowSettingsSheet(false) }
        // Each group gets one radio button per enum constant in declaration order, so a button's
        // child index equals its constant's ordinal, which checkChoice relies on.
        bindChoice(R.id.paper_size, PaperSizeOption.values(), { it.label }) { viewModel.updatePaperSize(it) }
        bindChoice(R.id.orientation, PrintOrientation.values(), { it.label }) { viewModel.updateOrientation(it) }
        bindChoice(R.id.color_mode, PrintColorOption.values(), { it.label }) { viewModel.updateColorMode(it) }
        val confirmSwitch = requireViewById<Switch>(R.id.confirm_switch)
        // This is a click listener, not a checked-change one, so render setting isChecked from
        // state does not call back into the view model; isChecked already holds the new value when
        // the click arrives.
        confirmSwitch.setOnClickListener { viewModel.toggleConfirmPopupMode(confirmSwitch.isChecked) }

        val sheetUrl = requireViewById<EditText>(R.id.sheet_url)
        val downloadUrl = requireViewById<EditText>(R.id.download_url)
        // Filled once from the current state; later typing reaches the view model only when the
        // check button is pressed.
        sheetUrl.setText(viewModel.uiState.value.versionState.googleSheetUrl)
        downloadUrl.setText(viewModel.uiState.value.versionState.downloadUrl)
        // Both URLs are stored before checkAppVersion runs, so the check uses what was just typed.
        requireViewById<Button>(R.id.check_version).setOnClickListener {
            viewModel.updateGoogleSheetVersionUrl(sheetUrl.text.toString())
            viewModel.updateDownloadApkUrl(downloadUrl.text.toString())
            viewModel.checkAppVersion(this)
        }

        (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(networkCallback)
        uiScope.launch { viewModel.uiState.collect { render(it) } }
        webView.loadUrl(viewModel.openHomeUrl())
        viewModel.checkAppVersion(this)
    }

    /**
     * Unregisters the network callback and stops rendering before the store is cleared, so no
     * callback reaches a cleared view model.
     */
    override fun onDestroy() {
        (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallback)
        uiScope.cancel()
        viewModelStore.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Enables back and forward from the latest state; render calls invalidateOptionsMenu when
     * those flags change, which brings the menu back here.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.menu_back).isEnabled = viewModel.uiState.value.canGoBack
        menu.findItem(R.id.menu_forward).isEnabled = viewModel.uiState.value.canGoForward
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Back and forward go straight to the WebView; the new flags reach the view model through
        // the page callbacks that follow.
        when (item.itemId) {
            R.id.menu_back -> webView.goBack()
            R.id.menu_forward -> webView.goForward()
            R.id.menu_home -> webView.loadUrl(viewModel.openHomeUrl())
            R.id.menu_settings -> viewModel.setShowSettingsSheet(true)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Shared by the main view and each popup; the popup flag decides whether new windows are
     * allowed, which bridge is installed and whether load events update the main state or the
     * popup state.
     */
    private fun setUpWebView(view: WebView, popup: Boolean) {
        view.settings.javaScriptEnabled = true
        view.settings.javaScriptCanOpenWindowsAutomatically = true
        // Only the main view supports multiple windows, so only it receives onCreateWindow; a
        // window.open inside the popup loads in that same popup.
        view.settings.setSupportMultipleWindows(!popup)
        view.addJavascriptInterface(PrintBridge(popup), "AndroidPrint")
        view.webViewClient = object : WebViewClient() {
            // A start reports progress 10, so the bar shows and the view counts as loading.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = report(view, popup, 10, url)

            override fun onPageFinished(view: WebView, url: String?) {
                // Each new document gets a fresh window object, so window.print is replaced again
                // after every load; the replacement passes the page title and URL to
                // PrintBridge.print.
                view.evaluateJavascript("window.print=function(){AndroidPrint.print(document.title,location.href)}", null)
                report(view, popup, 100, url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures of the main view reach the error panel; subresource and
                // popup errors are ignored.
                if (request.isForMainFrame && !popup) {
                    viewModel.onMainFrameError(error.errorCode, error.description?.toString(), request.url?.toString())
                }
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) = report(view, popup, newProgress)

            override fun onReceivedTitle(view: WebView, title: String?) = report(view, popup, view.progress, title = title)

            // Any open popup is closed first, so at most one exists. The new view is set up as a
            // popup, shown in popup_container and handed to the opener through the
            // WebViewTransport before the message is sent. Returning true tells WebView that a
            // window was created.
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                closePopup()
                viewModel.onPopupWindowCreated()
                val window = WebView(this@MainActivity)
                setUpWebView(window, popup = true)
                popupWebView = window
                requireViewById<FrameLayout>(R.id.popup_container).addView(window)
                (resultMsg.obj as WebView.WebViewTransport).webView = window
                resultMsg.sendToTarget()
                return true
            }

            // Runs when a page calls window.close(); it removes the popup if one is open.
            override fun onCloseWindow(window: WebView) = closePopup()
        }
    }

    /**
     * Routes one load event to the popup or the main state. Loading means progress below 100, and
     * back/forward are read from the view on every event. For example, onPageStarted sends 10, so
     * loading is true, and onPageFinished sends 100, so loading is false.
     */
    private fun report(view: WebView, popup: Boolean, progress: Int, url: String? = null, title: String? = view.title) {
        if (popup) {
            viewModel.onPopupPageUpdated(title, url, progress)
        } else {
            viewModel.updateWebViewNavigationState(title, url, progress < 100, progress, view.canGoBack(), view.canGoForward())
        }
    }

    /**
     * Does nothing when no popup is open. The field is cleared before the view is removed and
     * destroyed, so a second call returns early and the view model hears about each close once.
     */
    private fun closePopup() {
        val window = popupWebView ?: return
        popupWebView = null
        requireViewById<FrameLayout>(R.id.popup_container).removeView(window)
        window.destroy()
        viewModel.onPopupWindowClosed()
    }

    /** Dipanggil oleh window.print() halaman melalui jembatan JavaScript. */
    inner class PrintBridge(private val popup: Boolean) {
        /**
         * JavaScript calls arrive on a WebView background thread, so the work is posted to the UI
         * thread; a null title or URL becomes an empty string.
         */
        @JavascriptInterface
        fun print(title: String?, url: String?) = runOnUiThread {
            val source = if (popup) PrintSourceType.POPUP_WINDOW else PrintSourceType.MAIN_PAGE
            viewModel.requestPrint(title.orEmpty(), url.orEmpty(), source, popup)
            // The request is read back from state; if the view model made none, the call ends
            // here.
            val request = viewModel.uiState.value.pendingPrintRequest ?: return@runOnUiThread
            if (!viewModel.uiState.value.printConfig.isConfirmPopupModeEnabled) return@runOnUiThread dispatchPrint(request)
            // Positive prints the same request captured here; negative tells the view model to
            // drop it.
            AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.print_confirm_title)
                .setMessage(request.jobTitle)
                .setPositiveButton(R.string.print) { _, _ -> dispatchPrint(request) }
                .setNegativeButton(R.string.cancel) { _, _ -> viewModel.dismissPendingPrintRequest() }
                .show()
        }
    }

    /**
     * Settings are read at dispatch time, after any confirm dialog. A popup request falls back to
     * the main view if the popup has closed since. For example, A5 with LANDSCAPE gives
     * ISO_A5.asLandscape(), and MONOCHROME gives COLOR_MODE_MONOCHROME.
     */
    private fun dispatchPrint(request: PendingPrintRequest) {
        val config = viewModel.uiState.value.printConfig
        val target = if (request.isTargetingPopupWebView) popupWebView ?: webView else webView
        val media = config.paperSize.mediaSize
        val attributes = PrintAttributes.Builder()
            .setMediaSize(if (config.orientation == PrintOrientation.LANDSCAPE) media.asLandscape() else media.asPortrait())
            .setColorMode(config.colorMode.colorMode)
            .build()
        try {
            val printManager = getSystemService(PRINT_SERVICE) as PrintManager
            val job: PrintJob? = printManager.print(request.jobTitle, target.createPrintDocumentAdapter(request.jobTitle), attributes)
            // A null job means the print service took no job. Success, failure and any exception
            // all reach the view model as a banner message.
            if (job != null) {
                viewModel.onSystemPrintDispatched(true, getString(R.string.print_sent, request.jobTitle))
            } else {
                viewModel.onSystemPrintDispatched(false, getString(R.string.print_failed, getString(R.string.print_unavailable)))
            }
        } catch (e: Exception) {
            viewModel.onSystemPrintDispatched(false, getString(R.string.print_failed, e.message))
        }
    }

    /**
     * Buttons are appended after any children the group already has, so treating the ordinal as
     * the index holds only for groups that start empty.
     */
    private fun <T> bindChoice(groupId: Int, values: Array<T>, label: (T) -> String, onPick: (T) -> Unit) {
        val group = requireViewById<RadioGroup>(groupId)
        for (value in values) {
            group.addView(RadioButton(this).apply {
                text = label(value)
                setOnClickListener { onPick(value) }
            })
        }
    }

    /**
     * Draws every part of the state on each call, so any emission can be drawn in any order.
     */
    private fun render(state: WebPrintUiState) {
        actionBar?.title = state.currentPageTitle
        actionBar?.subtitle = state.currentPageUrl
        requireViewById<ProgressBar>(R.id.load_progress).apply {
            visibility = if (state.isLoading) View.VISIBLE else View.GONE
            progress = state.loadProgress
        }
        requireViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = state.isSwipeRefreshing
        // Rebuilds the menu only when back/forward changed; on the first call shown is null, so
        // the flags always differ.
        if (state.canGoBack != shown?.canGoBack || state.canGoForward != shown?.canGoForward) invalidateOptionsMenu()

        requireViewById<View>(R.id.error_panel).visibility = if (state.hasPageError) View.VISIBLE else View.GONE
        requireViewById<TextView>(R.id.error_title).text = state.pageErrorTitle
        requireViewById<TextView>(R.id.error_hint).text = state.pageErrorHint

        requireViewById<TextView>(R.id.status_banner).apply {
            text = state.statusBannerMessage
            visibility = if (state.statusBannerMessage != null) View.VISIBLE else View.GONE
        }

        requireViewById<View>(R.id.popup_panel).visibility = if (state.isPopupOpen) View.VISIBLE else View.GONE
        requireViewById<TextView>(R.id.popup_title).text = state.popupWindowTitle
        requireViewById<TextView>(R.id.popup_url).text = state.popupWindowUrl
        requireViewById<ProgressBar>(R.id.popup_progress).apply {
            visibility = if (state.isPopupLoading) View.VISIBLE else View.GONE
            progress = state.popupLoadProgress
        }

        requireViewById<View>(R.id.settings_panel).visibility = if (state.showSettingsSheet) View.VISIBLE else View.GONE
        val config = state.printConfig
        // The ordinal is used as the child index, matching the order in which bindChoice added the
        // buttons.
        checkChoice(R.id.paper_size, config.paperSize.ordinal)
        checkChoice(R.id.orientation, config.orientation.ordinal)
        checkChoice(R.id.color_mode, config.colorMode.ordinal)
        // Setting isChecked here does not fire the switch's click listener.
        requireViewById<Switch>(R.id.confirm_switch).isChecked = config.isConfirmPopupModeEnabled
        val version = state.versionState
        requireViewById<TextView>(R.id.version_info).text = if (version.isChecking) {
            getString(R.string.checking)
        } else {
            getString(R.string.version_info, version.currentVersion, version.latestVersion, version.statusMessage.orEmpty())
        }
        // One line per log entry in the state's order, which the activity test expects to be
        // newest first.
        requireViewById<TextView>(R.id.log_text).text =
            state.logs.joinToString("\n") { "${it.timeString}  ${it.eventType}  ${it.details}" }
        // Saved before the dialog check so the next render compares against this state.
        shown = state

        // The update dialog is shown once per version state object and never while a check runs;
        // Download passes the version's downloadUrl to AppVersionManager.openDownloadPage.
        if (version.isUpdateRequired && !version.isChecking && version !== notifiedVersion) {
            notifiedVersion = version
            AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(getString(R.string.update_message, version.currentVersion, version.latestVersion))
                .setPositiveButton(R.string.download) { _, _ -> AppVersionManager.openDownloadPage(this, version.downloadUrl) }
                .setNegativeButton(R.string.close, null)
                .show()
        }
    }

    /**
     * Expects the child at that index to be a RadioButton, as bindChoice creates.
     */
    private fun checkChoice(groupId: Int, index: Int) {
        (requireViewById<RadioGroup>(groupId).getChildAt(index) as RadioButton).isChecked = true
    }
}
