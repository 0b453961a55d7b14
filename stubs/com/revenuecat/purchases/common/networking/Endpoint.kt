// Stand-in for the RevenueCat SDK's Endpoint: the API path a request goes to.
package com.revenuecat.purchases.common.networking

data class Endpoint(val path: String)
