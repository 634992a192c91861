/*
 * Describes everything the web print screen shows as one immutable snapshot: the main page, its
 * load progress and navigation, the connection and error state, the popup window, print settings
 * and any pending print request, the status banner, the event log and the version check. Defaults
 * describe a first load that is already underway.
 */
package com.example.viewmodel

import com.example.model.PaperSizeOption
import com.example.model.PendingPrintRequest
import com.example.model.PrintConfig
import com.example.model.PrintLogEntry

/**
 * A new state is always produced with copy, so a field that a caller does not name keeps its
 * previous value; loadProgress and popupLoadProgress are kept between 0 and 100 by the methods
 * that write them.
 */
data class WebPrintUiState(
    val currentPageTitle: String = "webprint.example",
    val currentPageUrl: String = DEFAULT_HOME_URL,
    val lastValidUrl: String = DEFAULT_HOME_URL,
    val isLoading: Boolean = true,
    val isSwipeRefreshing: Boolean = false,
    val loadProgress: Int = 10,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val hasPageError: Boolean = false,
    val isNetworkConnected: Boolean = true,
    val pageErrorTitle: String = "Tidak Ada Koneksi Internet",
    val pageErrorHint: String = "Gagal mengakses halaman. Memantau koneksi secara otomatis...",
    val isPopupOpen: Boolean = false,
    val isPopupLoading: Boolean = false,
    val popupLoadProgress: Int = 0,
    val popupWindowTitle: String = "Jendela Popup (window.open)",
    val popupWindowUrl: String = "about:blank",
    val printConfig: PrintConfig = PrintConfig(PaperSizeOption.ISO_A4),
    val pendingPrintRequest: PendingPrintRequest? = null,
    val showSettingsSheet: Boolean = false,
    val statusBannerMessage: String? = null,
    val logs: List<PrintLogEntry> = emptyList(),
    val versionState: AppVersionState = AppVersionState()
)
