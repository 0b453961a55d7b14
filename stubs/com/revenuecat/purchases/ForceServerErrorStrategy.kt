// Stand-in for the RevenueCat SDK's ForceServerErrorStrategy, written from SimulatedHostFailures.
package com.revenuecat.purchases

import com.revenuecat.purchases.common.networking.Endpoint
import java.net.URL

interface ForceServerErrorStrategy {
    fun shouldForceServerError(baseURL: URL, endpoint: Endpoint): Boolean

    fun shouldForceConnectionFailure(url: String): Boolean
}
