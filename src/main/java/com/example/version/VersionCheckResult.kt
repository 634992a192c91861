/*
 * Outcome of one version check: both versions, update flag, download link, success, message and
 * source.
 */
package com.example.version

data class VersionCheckResult(
    val currentVersion: String,
    val latestVersion: String,
    val isUpdateAvailable: Boolean,
    val downloadUrl: String,
    val isSuccessful: Boolean,
    val statusMessage: String,
    val debugSource: String
)
