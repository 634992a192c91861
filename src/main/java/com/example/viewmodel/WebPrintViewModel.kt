package com.example.viewmodel

/**
 * Starting value for both currentPageUrl and lastValidUrl in WebPrintUiState.
 */
const val DEFAULT_HOME_URL = "https://webprint.example/home"
