package com.example.version

/**
 * Konfigurasi Versi Aplikasi (Modular & Terpusat).
 * Ganti URL Google Sheet di bawah ini dengan URL Spreadsheet Anda.
 */
object AppVersionConfig {
    // 1. Link Google Sheet untuk mengecek versi terbaru secara otomatis.
    // CARA SETTING TANPA KODE (BISA DI HP): Buka Google Sheets HP Anda,
    // klik Bagikan -> "Ubah ke Siapa Saja yang memiliki link/Anyone with link", lalu klik Salin Tautan.
    // Paste tautan itu di sini. Sistem kami akan otomatis mengubahnya menjadi format CSV publik.
    const val GOOGLE_SHEET_SHARE_URL = ""

    // 2. URL default pengunduhan APK (jika versi baru terdeteksi tersedia)
    // CARA GANTI TANPA KODE: Cukup ganti tulisan link unduhan APK Anda di antara tanda kutip di bawah ini.
    const val DEFAULT_DOWNLOAD_APK_URL = "https://downloads.example/apk/home"

    // 3. Override Manual Versi (Opsional).
    // CARA GANTI TANPA KODE: Isi (atau hapus tulisan di dalam tanda kutip jika semula ada isinya)
    // dengan nomor versi. Contoh: "2.0.5". Isi kosong jika tidak dipakai.
    const val MANUAL_OVERRIDE_VERSION = ""

    // 4. Versi Fallback jika Google Sheet gagal diambil (misal: tidak ada internet).
    const val FALLBACK_SERVER_VERSION = ""

    // 5. Nama File Dokumen Versi Bawaan (Asset Bundle Data)
    const val BUNDLED_VERSION_ASSET_NAME = "versi_app.txt"

    // 6. URL Google Sheet Default untuk diakses secara online saat kolom kosong
    const val DEFAULT_GOOGLE_SHEET_VERSION_URL = ""
}
