// Stand-in for the RevenueCat SDK's Identity: the app user that Authentication logs in.
package com.revenuecat.purchases.identity

data class Identity(val appUserID: String)
