// Stand-in for the RevenueCat SDK's CustomerInfo, written from the committed callers: it names the
// customer and grants no purchase or entitlement.
package com.revenuecat.purchases

class CustomerInfo(val originalAppUserId: String)
