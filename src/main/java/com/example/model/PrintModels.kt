/*
 * Value types for printing: the enums behind the three settings groups, whose constant order is
 * also the radio-button order, plus the settings bundle, a pending print request and a log line.
 */
package com.example.model

import android.print.PrintAttributes

/**
 * Each size carries its label and the platform media size; dispatchPrint turns that into landscape
 * or portrait.
 */
enum class PaperSizeOption(val label: String, val mediaSize: PrintAttributes.MediaSize) {
    ISO_A4("A4", PrintAttributes.MediaSize.ISO_A4),
    ISO_A5("A5", PrintAttributes.MediaSize.ISO_A5),
    NA_LETTER("Letter", PrintAttributes.MediaSize.NA_LETTER),
    NA_LEGAL("Legal", PrintAttributes.MediaSize.NA_LEGAL)
}

enum class PrintOrientation(val label: String) {
    PORTRAIT("Potret"),
    LANDSCAPE("Lanskap")
}

/**
 * colorMode is the PrintAttributes constant passed to setColorMode.
 */
enum class PrintColorOption(val label: String, val colorMode: Int) {
    COLOR("Berwarna", PrintAttributes.COLOR_MODE_COLOR),
    MONOCHROME("Hitam Putih", PrintAttributes.COLOR_MODE_MONOCHROME)
}

enum class PrintSourceType(val badgeLabel: String) {
    MAIN_PAGE("Halaman Utama"),
    POPUP_WINDOW("Popup window.open()")
}

/**
 * paperSize has no default; a new config asks for confirmation before printing.
 */
data class PrintConfig(
    val paperSize: PaperSizeOption,
    val orientation: PrintOrientation = PrintOrientation.PORTRAIT,
    val colorMode: PrintColorOption = PrintColorOption.COLOR,
    val isConfirmPopupModeEnabled: Boolean = true
)

/**
 * isTargetingPopupWebView makes dispatchPrint print the popup view while it is still open.
 */
data class PendingPrintRequest(
    val jobTitle: String,
    val pageUrl: String,
    val sourceType: PrintSourceType,
    val isTargetingPopupWebView: Boolean
)

data class PrintLogEntry(
    val timeString: String,
    val eventType: String,
    val details: String,
    val isPopupRelated: Boolean = false
)
