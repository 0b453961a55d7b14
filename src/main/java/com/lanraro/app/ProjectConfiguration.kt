package com.lanraro.app

internal object ProjectConfiguration {
    const val apiKey = ""
    const val endpoint = ""
    const val revenueCatApiKey = ""
    const val revenueCatEntitlement = "lanraro_pro"

    /** The lanraRo servers' base URL: the system property `lanraro.endpoint`, else [endpoint]. */
    val server: String
        get() = System.getProperty("lanraro.endpoint") ?: endpoint.ifEmpty { "https://files.example" }
}
