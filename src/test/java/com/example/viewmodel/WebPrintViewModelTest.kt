/*
 * Unit tests on a plain WebPrintViewModel instance, with no Android views. They cover its
 * main-frame error text, the reload URL it returns on reconnect and its log size limit.
 */
package com.example.viewmodel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WebPrintViewModelTest {

    private val viewModel = WebPrintViewModel()
    private val state get() = viewModel.uiState.value

    @Test
    fun mainFrameErrorTextFollowsBranchOrder() {
        // Code -2 with a lower-case name-resolution description still gives the DNS hint, and the
        // failed URL becomes lastValidUrl.
        viewModel.onMainFrameError(-2, "net::err_name_not_resolved", "https://webprint.example/a")
        assertTrue(state.pageErrorHint.contains("(DNS)"))
        assertEquals("https://webprint.example/a", state.lastValidUrl)

        // An unmatched code shows the code itself, and about:blank is not stored as lastValidUrl.
        viewModel.onMainFrameError(-7, null, "about:blank")
        assertTrue(state.pageErrorHint.contains("Kode -7"))
        assertEquals("https://webprint.example/a", state.lastValidUrl)

        // Once offline, the offline title and hint win over the timeout code, and an empty URL is
        // not stored.
        viewModel.onNetworkConnectivityChanged(false)
        viewModel.onMainFrameError(-6, "net::ERR_CONNECTION_TIMED_OUT", "")
        assertTrue(state.pageErrorHint.startsWith("Perangkat sedang tidak terhubung"))
        assertEquals("Tidak Terkoneksi ke Internet", state.pageErrorTitle)
        assertEquals("https://webprint.example/a", state.lastValidUrl)
    }

    @Test
    fun reconnectReturnsUrlOnlyAfterOfflineOrError() {
        // Going from online to online returns null. Only after going offline or after a main-frame
        // error does it return a URL to reload, and that URL is home when no page was recorded.
        assertNull(viewModel.onNetworkConnectivityChanged(true))
        assertNull(viewModel.onNetworkConnectivityChanged(false))
        assertEquals(DEFAULT_HOME_URL, viewModel.onNetworkConnectivityChanged(true))
        assertNull(viewModel.onNetworkConnectivityChanged(true))
        viewModel.onMainFrameError(-2, null, "https://webprint.example/b")
        assertEquals("https://webprint.example/b", viewModel.onNetworkConnectivityChanged(true))
    }

    @Test
    fun logKeepsNewestFirstAndAtMostForty() {
        // 45 entries leave 40, newest first, so E44 leads and E0 to E4 are gone.
        repeat(45) { viewModel.addLog("E$it", "detail") }
        assertEquals(40, state.logs.size)
        assertEquals("E44", state.logs.first().eventType)
        assertEquals("E5", state.logs.last().eventType)
    }
}
