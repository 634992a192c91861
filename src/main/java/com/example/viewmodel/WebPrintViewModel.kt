/*
 * Owns the single WebPrintUiState for a WebView print screen and exposes it read-only as a
 * StateFlow. The screen reports page, popup, connectivity and print events to the methods here,
 * and some of them return a URL that the caller must load itself. Every change goes through
 * _uiState.update with copy, so each method rewrites only the fields it names. Many handlers also
 * call addLog, which puts a timestamped entry at the front of a log capped at 40 entries. A print
 * request stays in pendingPrintRequest until it is dismissed or dispatched, and checkAppVersion
 * runs its lookup in viewModelScope.
 */
package com.example.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.model.PaperSizeOption
import com.example.model.PendingPrintRequest
import com.example.model.PrintColorOption
import com.example.model.PrintLogEntry
import com.example.model.PrintOrientation
import com.example.model.PrintSourceType
import com.example.version.AppVersionManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Only the initial currentPageUrl and lastValidUrl use this value; the fallback URLs in the
 * methods below are written out separately.
 */
const val DEFAULT_HOME_URL = "https://webprint.example/home"

/**
 * ViewModel untuk layar WebView Web Print.
 */
class WebPrintViewModel : ViewModel() {

    /**
     * One formatter is shared by the initial entry and by every addLog call; it gives hours,
     * minutes and seconds in 24-hour form in the device locale.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    /**
     * The state starts with one INIT entry, and entries are only ever added, so the log is not
     * empty when it is first shown.
     */
    private val _uiState = MutableStateFlow(
        WebPrintUiState(
            logs = listOf(
                PrintLogEntry(
                    timeString = timeFormat.format(Date()),
                    eventType = "INIT",
                    details = "Membuka https://webprint.example/portal/home dengan dukungan window.print(), window.open(), & Auto-Reconnect"
                )
            )
        )
    )
    val uiState: StateFlow<WebPrintUiState> = _uiState.asStateFlow()

    /**
     * User memicu pembukaan halaman utama portal.
     */
    fun openHomeUrl(): String {
        val home = "https://webprint.example/portal/home"
        addLog("HOME", "Membuka halaman utama: $home")
        
        // The URL is returned so the caller can load it. Progress starts at 15 and the error is
        // cleared before the WebView reports any progress of its own.
        _uiState.update {
            it.copy(
                currentPageTitle = "webprint.example",
                currentPageUrl = home,
                lastValidUrl = home,
                isLoading = true,
                loadProgress = 15,
                hasPageError = false
            )
        }
        return home
    }

    /**
     * User memicu tindakan Swipe-to-refresh controller.
     */
    fun onSwipeRefreshTriggered() {
        addLog("SWIPE_REFRESH", "Swipe-to-Refresh dijalankan untuk memuat ulang halaman")
        // This only marks the state; the caller reloads the page. isSwipeRefreshing stays true
        // until a navigation update reports a finished load, or until an error or a disconnect
        // clears it.
        _uiState.update {
            it.copy(
                isSwipeRefreshing = true,
                isLoading = true,
                loadProgress = 15,
                hasPageError = false
            )
        }
    }

    /**
     * User memicu tindakan klik tombol refresh dari halaman tampilan error.
     */
    fun onRetryFromErrorScreen(): String {
        // The retry target is whatever URL was recorded last, including a URL that failed earlier.
        // A blank value falls back to the portal home page, and the result is returned for the
        // caller to load.
        val targetUrl = _uiState.value.lastValidUrl.ifBlank { "https://webprint.example/portal/home" }
        addLog("RETRY", "Mencoba memuat ulang halaman: $targetUrl")
        _uiState.update {
            it.copy(
                isLoading = true,
                loadProgress = 15,
                hasPageError = false
            )
        }
        return targetUrl
    }

    /**
     * Catat kendala pemuatan main frame website
     */
    fun onMainFrameError(errorCode: Int, description: String?, failingUrl: String?) {
        // failingUrl is used unless it is null, blank or about:blank. For example, a failingUrl of
        // about:blank with a non-blank lastValidUrl reloads lastValidUrl.
        val target = failingUrl?.takeIf { it.isNotBlank() && it != "about:blank" }
            ?: _uiState.value.lastValidUrl.ifBlank { "https://webprint.example/portal/home" }

        // Checks run in order. Being offline wins first, then known Chromium error names found
        // case-insensitively in description, and then a generic message. With a null description
        // and errorCode -2, the message contains "Kode -2".
        val desc = when {
            !_uiState.value.isNetworkConnected -> "Perangkat sedang tidak terhubung ke internet. Halaman akan otomatis dimuat kembali saat koneksi tersedia."
            description?.contains("ERR_INTERNET_DISCONNECTED", true) == true -> "Koneksi internet terputus. Halaman akan otomatis kembali saat jaringan tersambung."
            description?.contains("ERR_NAME_NOT_RESOLVED", true) == true -> "Alamat server tidak dapat ditemukan (DNS). Periksa koneksi internet Anda."
            description?.contains("ERR_CONNECTION_TIMED_OUT", true) == true -> "Waktu koneksi ke server habis (Connection Timed Out)."
            else -> "Gagal memuat halaman web (${description ?: "Kode $errorCode"}). Pastikan koneksi internet stabil."
        }

        addLog("WEB_ERROR", "Gagal akses $target: $desc")

        // Saving target as lastValidUrl makes retry and auto-reconnect reload the page that
        // failed. The title checks isNetworkConnected on the state being updated.
        _uiState.update {
            it.copy(
                hasPageError = true,
                isLoading = false,
                isSwipeRefreshing = false,
                pageErrorHint = desc,
                pageErrorTitle = if (!it.isNetworkConnected) "Tidak Terkoneksi ke Internet" else "Gagal Mengakses Halaman Web",
                lastValidUrl = target
            )
        }
    }

    /**
     * Event handler pemantau status koneksi/jaringan sistem.
     * Mengembalikan URL yang perlu dimuat ulang jika auto-reconnect terpicu, selain itu null.
     */
    fun onNetworkConnectivityChanged(isConnected: Boolean): String? {
        val currentState = _uiState.value
        // The snapshot is taken before the update, so wasOfflineOrError describes the state before
        // this event, and the URL returned below also comes from it.
        val wasOfflineOrError = !currentState.isNetworkConnected || currentState.hasPageError
        
        // On a disconnect, the error is shown, loading and swipe stop, and the hint and title are
        // replaced. On a connect, hasPageError is always cleared, but loading restarts at 15 only
        // after an offline or error state; otherwise loading and progress are kept.
        _uiState.update {
            it.copy(
                isNetworkConnected = isConnected,
                hasPageError = !isConnected,
                isLoading = if (!isConnected) false else (if (wasOfflineOrError) true else it.isLoading),
                isSwipeRefreshing = if (!isConnected) false else it.isSwipeRefreshing,
                loadProgress = if (!isConnected) it.loadProgress else (if (wasOfflineOrError) 15 else it.loadProgress),
                pageErrorHint = if (!isConnected) "Koneksi internet terputus. Halaman akan otomatis kembali begitu internet tersambung kembali." else it.pageErrorHint,
                pageErrorTitle = if (!isConnected) "Tidak Terkoneksi ke Internet" else it.pageErrorTitle
            )
        }

        // A reload URL is returned only when a connect follows an offline or error state. A
        // repeated connect while online with no error returns null, so the page is not reloaded
        // twice.
        return if (isConnected && wasOfflineOrError) {
            addLog("AUTO_RECONNECT", "Koneksi kembali aktif — memuat ulang halaman otomatis")
            currentState.lastValidUrl.ifBlank { "https://webprint.example/portal/home" }
        } else {
            null
        }
    }

    /**
     * Sinkronkan state navigasi dari WebView utama.
     */
    fun updateWebViewNavigationState(
        title: String?,
        url: String?,
        isLoading: Boolean,
        progress: Int,
        canGoBack: Boolean,
        canGoForward: Boolean
    ) {
        // cleanUrl drops null, blank and about:blank, so such loads keep the previous URL and
        // lastValidUrl. Progress is clamped, so 120 becomes 100, and the swipe flag clears only
        // once loading is false and progress is at least 100.
        _uiState.update {
            val cleanUrl = url?.takeIf { u -> u.isNotBlank() && u != "about:blank" }
            it.copy(
                currentPageTitle = title?.takeIf { t -> t.isNotBlank() } ?: it.currentPageTitle,
                currentPageUrl = cleanUrl ?: it.currentPageUrl,
                lastValidUrl = cleanUrl ?: it.lastValidUrl,
                isLoading = isLoading,
                loadProgress = progress.coerceIn(0, 100),
                canGoBack = canGoBack,
                canGoForward = canGoForward,
                isSwipeRefreshing = if (!isLoading && progress >= 100) false else it.isSwipeRefreshing
            )
        }
    }

    /**
     * Web App memicu indikasi paparan dokumen layar baru/Pop-up interception window.open().
     */
    fun onPopupWindowCreated() {
        addLog("POPUP_OPEN", "Intersep window.open() — Membuka jendela Popup WebView baru", true)
        // The title and URL are placeholders until onPopupPageUpdated reports real values; the log
        // entry is flagged as popup-related.
        _uiState.update {
            it.copy(
                isPopupOpen = true,
                isPopupLoading = true,
                popupLoadProgress = 15,
                popupWindowTitle = "Memuat Dokumen...",
                popupWindowUrl = "window.open()"
            )
        }
    }

    /**
     * Pantau perubahan judul, URL dan progress dari WebView Popup
     */
    fun onPopupPageUpdated(title: String?, url: String?, progress: Int = 100, isLoading: Boolean = progress < 100) {
        // isLoading defaults to progress < 100, so passing progress 40 alone marks the popup as
        // loading, and passing neither marks it as finished. Blank values keep the old title or
        // URL, and unlike the main frame, about:blank is accepted.
        _uiState.update {
            it.copy(
                popupWindowTitle = title?.takeIf { t -> t.isNotBlank() } ?: it.popupWindowTitle,
                popupWindowUrl = url?.takeIf { u -> u.isNotBlank() } ?: it.popupWindowUrl,
                isPopupLoading = isLoading,
                popupLoadProgress = progress.coerceIn(0, 100)
            )
        }
    }

    /**
     * Web App atau pengguna menutup pop-up window
     */
    fun onPopupWindowClosed() {
        addLog("POPUP_CLOSE", "Jendela Popup WebView ditutup", true)
        // The title and URL are left as they were; the next onPopupWindowCreated overwrites them.
        _uiState.update {
            it.copy(
                isPopupOpen = false,
                isPopupLoading = false,
                popupLoadProgress = 0
            )
        }
    }

    /**
     * Pemicuan perintah print dari WebView utama maupun popup window.open().
     */
    fun requestPrint(jobTitle: String, pageUrl: String, sourceType: PrintSourceType, isTargetingPopupWebView: Boolean) {
        // A new request replaces any pending one without a log entry for the replaced request. It
        // is flagged as popup-related when it targets the popup WebView.
        addLog("PRINT_REQ", "Permintaan cetak dari ${sourceType.badgeLabel}: \"$jobTitle\"", isTargetingPopupWebView)
        
        val req = PendingPrintRequest(
            jobTitle = jobTitle,
            pageUrl = pageUrl,
            sourceType = sourceType,
            isTargetingPopupWebView = isTargetingPopupWebView
        )
        
        _uiState.update {
            it.copy(
                pendingPrintRequest = req
            )
        }
    }

    fun dismissPendingPrintRequest() {
        // This clears the request without a log entry, unlike onSystemPrintDispatched.
        _uiState.update { it.copy(pendingPrintRequest = null) }
    }

    // --- Print Configurator Option Changes ---
    fun updatePaperSize(paperSize: PaperSizeOption) {
        // Each print setting setter copies exactly one field of printConfig and leaves the other
        // settings as they are.
        _uiState.update {
            it.copy(
                printConfig = it.printConfig.copy(paperSize = paperSize)
            )
        }
    }

    fun updateOrientation(orientation: PrintOrientation) {
        _uiState.update {
            it.copy(
                printConfig = it.printConfig.copy(orientation = orientation)
            )
        }
    }

    fun updateColorMode(colorMode: PrintColorOption) {
        _uiState.update {
            it.copy(
                printConfig = it.printConfig.copy(colorMode = colorMode)
            )
        }
    }

    fun toggleConfirmPopupMode(enabled: Boolean) {
        _uiState.update {
            it.copy(
                printConfig = it.printConfig.copy(isConfirmPopupModeEnabled = enabled)
            )
        }
    }

    fun setShowSettingsSheet(visible: Boolean) {
        _uiState.update { it.copy(showSettingsSheet = visible) }
    }

    fun onSystemPrintDispatched(success: Boolean, message: String) {
        // The pending request is cleared whether or not the job succeeded, and the message stays
        // in the banner until clearStatusBanner is called.
        addLog(if (success) "PRINT_JOB" else "PRINT_ERR", message)
        _uiState.update {
            it.copy(
                pendingPrintRequest = null,
                statusBannerMessage = message
            )
        }
    }

    fun clearStatusBanner() {
        _uiState.update { it.copy(statusBannerMessage = null) }
    }

    // --- Manual Web App APK Version Checker Features ---

    fun checkAppVersion(context: Context) {
        // The launched job is cancelled when the ViewModel is cleared. isChecking is set first so
        // the UI can show progress, and both URLs are then read from the current state, so edits
        // made earlier through the URL setters are used.
        viewModelScope.launch {
            _uiState.update { it.copy(versionState = it.versionState.copy(isChecking = true)) }
            
            val csvUrl = _uiState.value.versionState.googleSheetUrl
            val dlUrl = _uiState.value.versionState.downloadUrl
            
            addLog("VERSION_CHECK", "Memeriksa versi aplikasi ke Google Sheet...")
            
            val result = AppVersionManager.checkVersion(context, csvUrl, dlUrl)
            
            // isChecking is reset together with the result fields in one update, so the UI never
            // sees a finished check with stale versions. The message depends only on
            // isUpdateAvailable.
            _uiState.update {
                val newMessage = if (result.isUpdateAvailable) {
                    "Versi berbeda (v${result.currentVersion} vs v${result.latestVersion}). Wajib pembaruan."
                } else {
                    "Aplikasi sudah menggunakan versi terbaru (v${result.currentVersion})."
                }
                
                it.copy(
                    versionState = it.versionState.copy(
                        isChecking = false,
                        currentVersion = result.currentVersion,
                        latestVersion = result.latestVersion,
                        isUpdateRequired = result.isUpdateAvailable,
                        statusMessage = newMessage,
                        lastCheckedSource = result.debugSource
                    )
                )
            }
            
            // The log entry is written after the state update, so the entry about the outcome
            // appears after the version fields change.
            if (result.isUpdateAvailable) {
                addLog("UPDATE_ALERT", "Versi aplikasi (v${result.currentVersion}) berbeda dengan Google Sheet (v${result.latestVersion}). Menampilkan popup update.")
            } else {
                addLog("VERSION_MATCH", "Versi aplikasi sama dengan server: v${result.currentVersion}")
            }
        }
    }

    /**
     * The URL is only stored here; it is first used by the next checkAppVersion call.
     */
    fun updateGoogleSheetVersionUrl(newUrl: String) {
        _uiState.update {
            it.copy(versionState = it.versionState.copy(googleSheetUrl = newUrl))
        }
    }

    /**
     * Like the sheet URL, this value is stored and then passed to the next version check.
     */
    fun updateDownloadApkUrl(newUrl: String) {
        _uiState.update {
            it.copy(versionState = it.versionState.copy(downloadUrl = newUrl))
        }
    }

    /**
     * This method is public, so the screen can add its own entries beside the ones this class
     * writes. isPopup only sets isPopupRelated on the entry.
     */
    fun addLog(eventType: String, detail: String, isPopup: Boolean = false) {
        val now = timeFormat.format(Date())
        val entry = PrintLogEntry(
            timeString = now,
            eventType = eventType,
            details = detail,
            isPopupRelated = isPopup
        )
        // With 40 entries already stored, take(39) drops the oldest, and the new entry brings the
        // count back to 40. Building the list inside update keeps additions made at nearly the
        // same time from overwriting one another.
        _uiState.update {
            // Entri terbaru di depan, log dibatasi 40 entri
            val updatedList = listOf(entry) + it.logs.take(39)
            it.copy(logs = updatedList)
        }
    }
}
