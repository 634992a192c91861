package com.example.version

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

object AppVersionManager {

    private const val TAG = "AppVersionManager"

    /**
     * Mengonversi tautan edit/bagi Google Sheet menjadi tautan CSV publik (export?format=csv).
     */
    fun normalizeGoogleSheetUrl(inputUrl: String): String {
        val trimmed = inputUrl.trim()
        if (trimmed.isBlank()) return trimmed

        // Deteksi ID Spreadsheet menggunakan Regex:
        // Bekerja untuk style: /spreadsheets/d/ID/edit, /spreadsheets/d/e/ID/pub, dsb.
        val idRegex = Regex("/spreadsheets/d/(?:e/)?([a-zA-Z0-9_-]{25,})")
        val matchResult = idRegex.find(trimmed)

        if (matchResult != null) {
            val spreadsheetId = matchResult.groupValues[1]
            // Kembalikan sebagai tautan ekspor CSV publik
            return "https://docs.google.com/spreadsheets/d/${spreadsheetId}/export?format=csv"
        }
        // Jika pola tidak cocok (misal sudah berupa tautan .csv asli), biarkan apa adanya
        return trimmed
    }

    /**
     * Mendapatkan versi aplikasi yang sedang dipakai di perangkat HP.
     */
    fun getCurrentVersion(context: Context): String {
        // Cek override manual dulu jika ada
        if (AppVersionConfig.MANUAL_OVERRIDE_VERSION.isNotBlank()) {
            return AppVersionConfig.MANUAL_OVERRIDE_VERSION.trim()
        }

        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName?.takeIf { it.isNotBlank() } ?: "1.0"
        } catch (e: Exception) {
            "1.0" // Default fallback
        }
    }

    /**
     * Mencoba mengecek versi baru dari Google Sheets di background.
     */
    suspend fun checkVersion(
        context: Context,
        googleSheetUrl: String = AppVersionConfig.GOOGLE_SHEET_SHARE_URL,
        downloadUrl: String = AppVersionConfig.DEFAULT_DOWNLOAD_APK_URL
    ): VersionCheckResult = withContext(Dispatchers.IO) {

        // Membangun hasil fallback dengan versi fallback lokal
        fun buildSafeFallbackResult(message: String): VersionCheckResult {
            val fallbackVersion = AppVersionConfig.FALLBACK_SERVER_VERSION.ifBlank { "1.0" }
            val installedVersion = getCurrentVersion(context)
            return VersionCheckResult(
                currentVersion = installedVersion,
                latestVersion = fallbackVersion,
                isUpdateAvailable = compareVersions(installedVersion, fallbackVersion) < 0,
                downloadUrl = downloadUrl,
                isSuccessful = true,
                statusMessage = message,
                debugSource = "fallback_error"
            )
        }

        // Jalur prioritas 1: Asset Lokal Internal aplikasi
        try {
            val assetVersion = context.applicationContext.assets.open(AppVersionConfig.BUNDLED_VERSION_ASSET_NAME).use { input ->
                input.bufferedReader().readText()
            }
            val reportedAssetVersion = parseVersionFromSheetData(assetVersion)
            if (!reportedAssetVersion.isNullOrBlank()) {
                return@withContext VersionCheckResult(
                    currentVersion = getCurrentVersion(context),
                    latestVersion = reportedAssetVersion,
                    isUpdateAvailable = compareVersions(getCurrentVersion(context), reportedAssetVersion) < 0,
                    downloadUrl = downloadUrl,
                    isSuccessful = true,
                    statusMessage = "Versi [$reportedAssetVersion] berhasil dikunci dari Dokumen Internal Aplikasi",
                    debugSource = "asset:${AppVersionConfig.BUNDLED_VERSION_ASSET_NAME}"
                )
            }
        } catch (e: Exception) {
            Log.d(TAG, "Asset file versi internal belum ada atau tidak dapat dibuka", e)
        }

        // Jalur prioritas 2: URL dari pengguna, atau Google Sheet Default jika kosong
        val effectiveUrl = googleSheetUrl.trim().ifBlank {
            val defaultSheet = AppVersionConfig.DEFAULT_GOOGLE_SHEET_VERSION_URL.trim()
            if (defaultSheet.isNotBlank()) {
                defaultSheet
            } else {
                AppVersionConfig.GOOGLE_SHEET_SHARE_URL.trim()
            }
        }

        if (effectiveUrl.isBlank()) {
            // Belum ada setup sheet, gunakan data fallback lokal.
            val fallbackVersionCode = AppVersionConfig.FALLBACK_SERVER_VERSION.ifBlank { "1.0" }
            val installedVersion = getCurrentVersion(context)
            return@withContext VersionCheckResult(
                currentVersion = installedVersion,
                latestVersion = fallbackVersionCode,
                isUpdateAvailable = compareVersions(installedVersion, fallbackVersionCode) < 0,
                downloadUrl = downloadUrl,
                isSuccessful = true,
                statusMessage = "APK Demo Aplikasi sudah sinkron dengan versi $fallbackVersionCode",
                debugSource = "fallback_local"
            )
        }

        // Jalur prioritas 3: Ambil dari URL CSV/Google Sheet Publik eksternal
        var connection: HttpURLConnection? = null
        return@withContext try {
            val targetUrl = normalizeGoogleSheetUrl(effectiveUrl)
            Log.d(TAG, "Mencoba mengambil daftar versi dari: $targetUrl")

            connection = URL(targetUrl).openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
                instanceFollowRedirects = true // Ikuti redirect secara otomatis
            }

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val csvText = connection.inputStream.bufferedReader().readText()
                val reportedVersion = parseVersionFromSheetData(csvText)

                if (!reportedVersion.isNullOrBlank()) {
                    val installedVersion = getCurrentVersion(context)
                    VersionCheckResult(
                        currentVersion = installedVersion,
                        latestVersion = reportedVersion,
                        isUpdateAvailable = compareVersions(installedVersion, reportedVersion) < 0,
                        downloadUrl = downloadUrl,
                        isSuccessful = true,
                        statusMessage = "Versi sangat valid dikuncikan Google Sheet: $reportedVersion",
                        debugSource = "google_sheet"
                    )
                } else {
                    // Sheet gagal diparsing, gunakan fallback
                    buildSafeFallbackResult("Galat format spreadsheet, menggunakan sinkronisasi versi lokal aktif")
                }
            } else {
                buildSafeFallbackResult("Koneksi ke pusat Sheet gagal ($responseCode), menggunakan sinkronisasi versi lokal aktif")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Gagal terhubung ke Google Server: ${e.message}")
            buildSafeFallbackResult("Gagal mengontak server Google Sheet, menggunakan sinkronisasi versi lokal aktif")
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Membedah teks dari Google Sheet untuk menemukan kata kunci VERSI
     * baik secara vertikal (dua baris berurutan) maupun horizontal (sel dalam satu baris).
     */
    fun parseVersionFromSheetData(rawText: String): String? {
        if (rawText.isBlank()) return null

        val lines = rawText.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }

        if (lines.isEmpty()) return null

        // Pola 1: Cek jajaran vertikal kata VERSI pada baris berurutan
        for (i in lines.indices) {
            val line = lines[i]
            if (line.equals("VERSI", ignoreCase = true)) {
                // Cek elemen berikutnya di bawahnya (baris ke-bawah kolom yang sama)
                if (i + 1 < lines.size) {
                    val potentialVersion = lines[i + 1].trim()
                    val extracted = extractVersionNumber(potentialVersion)
                    if (extracted != null) return extracted
                }
            }
        }

        // Pola 2: Cari horizontal dengan pemisah sel
        for (line in lines) {
            val delimiterRegex = Regex("[,;\t]")
            if (delimiterRegex.containsMatchIn(line)) {
                val cells = delimiterRegex.split(line).map { it.trim() }
                if (cells.size >= 2) {
                    val keyCandidate = cells[0]
                    if (keyCandidate.contains("versi", ignoreCase = true) || keyCandidate.contains("version", ignoreCase = true)) {
                        val extracted = extractVersionNumber(cells[1])
                        if (extracted != null) return extracted
                    }
                }
            }
        }

        // Pola 3: Fallback universal: temukan text digit berpola numerik di mana pun dalam dokumen
        val anyVersionPattern = Regex("(?i)(?:versi|version)?\\s*[:=]?\\s*([0-9]+(?:\\.[0-9]+)+)")
        val match = anyVersionPattern.find(rawText)
        if (match != null) {
            return match.groupValues[1]
        }

        // Pola 4: Ambil angka versi pertama dari baris mana pun
        for (line in lines) {
            val directNumber = extractVersionNumber(line)
            if (directNumber != null && !line.equals("VERSI", ignoreCase = true)) {
                 return directNumber
            }
        }

        return null
    }

    /**
     * Ekstrak angka versi bernilai murni dari teks yang bersih.
     */
    private fun extractVersionNumber(candidate: String): String? {
        val clean = cleanVersionString(candidate).trim()
        val numericPattern = Regex("^[0-9]+(?:\\.[0-9]+)*")
        val match = numericPattern.find(clean)
        return match?.value
    }

    /**
     * Membersihkan spasi dan awalan dari teks versi.
     */
    private fun cleanVersionString(version: String): String {
        return version.trim()
            .removePrefix("v")
            .removePrefix("V")
            .trim()
    }

    /**
     * Membandingkan dua versi per bagian angka yang dipisah titik; bagian yang tidak ada bernilai 0.
     * Hasil negatif jika [a] lebih lama dari [b], 0 jika sama, positif jika lebih baru.
     */
    fun compareVersions(a: String, b: String): Int {
        val left = a.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val right = b.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(left.size, right.size)) {
            val diff = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    /**
     * Membuka halaman unduhan APK menggunakan browser bawaan HP.
     */
    fun openDownloadPage(context: Context, downloadUrl: String = AppVersionConfig.DEFAULT_DOWNLOAD_APK_URL) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK // Pastikan terbuka di task baru
            }
            context.startActivity(intent)
            Toast.makeText(context, "Membuka link unduhan APK...", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Tidak dapat membuka link: $downloadUrl", Toast.LENGTH_LONG).show()
        }
    }
}
