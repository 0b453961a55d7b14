// Stand-in for the RevenueCat SDK's PurchasesException: carries a PurchasesError out of a suspending call.
package com.revenuecat.purchases

class PurchasesException(val error: PurchasesError) : Exception(error.message)
