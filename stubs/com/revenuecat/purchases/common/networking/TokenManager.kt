// Stand-in for the RevenueCat SDK's TokenManager, written from Authentication and AuthenticationReporter:
// the holder of each app user's access token and the updates it publishes.
package com.revenuecat.purchases.common.networking

import com.revenuecat.purchases.PurchasesError

interface TokenManager {
    fun currentAccessToken(appUserID: String): String

    sealed class TokenUpdate {
        data class AccessToken(val appUserID: String) : TokenUpdate()

        data class RefreshFailed(val error: PurchasesError, val appUserID: String) : TokenUpdate()
    }
}
