/*
 * Immutable snapshot of a version check for the UI; every field is val, so each change needs a new
 * instance via copy().
 */
package com.example.viewmodel

/**
 * downloadUrl defaults to the same configured APK link that checkVersion and openDownloadPage use.
 */
data class AppVersionState(
    val isChecking: Boolean = false,
    val currentVersion: String = "1.0",
    val latestVersion: String = "10.1",
    val isUpdateRequired: Boolean = false,
    val googleSheetUrl: String = "",
    val downloadUrl: String = com.example.version.AppVersionConfig.DEFAULT_DOWNLOAD_APK_URL,
    val statusMessage: String? = null,
    val lastCheckedSource: String = ""
)
