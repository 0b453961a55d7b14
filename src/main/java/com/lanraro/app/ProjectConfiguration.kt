package com.lanraro.app

internal object ProjectConfiguration {
    const val apiKey = ""
    const val endpoint = ""
    const val revenueCatApiKey = ""
    const val revenueCatEntitlement = "lanraro_pro"
}
