// Stand-in for the RevenueCat SDK's PurchasesError, written from the committed callers.
package com.revenuecat.purchases

class PurchasesError(val code: PurchasesErrorCode, val message: String)
