/*
 * Checks AppVersionManager's helpers: comparing versions, reading a version out of sheet text and
 * turning a sheet link into a CSV export link. It also checks that checkVersion falls back to the
 * local version on a server error or a blank link.
 */
package com.example.version

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppVersionManagerTest {

    @Test
    fun compareVersionsIsNumericPerPart() {
        // Parts compare as numbers, and a missing part counts as zero: 1.2 equals 1.2.0, 1.2 is
        // below 1.10 because 2 < 10, and 2.0 is above 1.9.9.
        assertEquals(0, AppVersionManager.compareVersions("1.2", "1.2.0"))
        assertTrue(AppVersionManager.compareVersions("1.2", "1.10") < 0)
        assertTrue(AppVersionManager.compareVersions("2.0", "1.9.9") > 0)
    }

    @Test
    fun parseFindsVersionInSheetLayouts() {
        // Accepted layouts are a header line with the value on the next line, a header,value row,
        // a leading v and a version inside free text; text with no number gives null.
        assertEquals("2.3", AppVersionManager.parseVersionFromSheetData("VERSI\n2.3"))
        assertEquals("2", AppVersionManager.parseVersionFromSheetData("Versi,2\nBuild,5.1.2"))
        assertEquals("3", AppVersionManager.parseVersionFromSheetData("VERSI\nv3"))
        assertEquals("4.5.6", AppVersionManager.parseVersionFromSheetData("Rilis terbaru 4.5.6 stabil"))
        assertNull(AppVersionManager.parseVersionFromSheetData("belum ada rilis"))
    }

    @Test
    fun normalizeTurnsSheetLinkIntoCsvExport() {
        val id = "1AbCdEfGhIjKlMnOpQrStUvWxYz_-0123"
        // Surrounding spaces are trimmed and an edit link becomes its CSV export link; other URLs
        // pass through unchanged.
        assertEquals(
            "https://docs.google.com/spreadsheets/d/$id/export?format=csv",
            AppVersionManager.normalizeGoogleSheetUrl(" https://docs.google.com/spreadsheets/d/$id/edit#gid=0 ")
        )
        assertEquals("https://sheets.example/v.csv", AppVersionManager.normalizeGoogleSheetUrl("https://sheets.example/v.csv"))
    }

    @Test
    fun serverErrorAndBlankUrlFallBackToLocalVersion() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every request answers 500 with no body.
        server.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        server.start()
        try {
            val failed = AppVersionManager.checkVersion(context, "http://127.0.0.1:${server.address.port}/v.csv", "dl")
            // An HTTP failure falls back with debugSource fallback_error and names the status code
            // in the message.
            assertEquals("fallback_error", failed.debugSource)
            assertTrue(failed.statusMessage.contains("(500)"))
        } finally {
            server.stop(0)
        }
        // A blank link falls back to the app's local version.
        val local = AppVersionManager.checkVersion(context, " ", "dl")
        assertEquals("fallback_local", local.debugSource)
        assertEquals("1.0", local.currentVersion)
    }
}
