// Stand-in for the RevenueCat SDK's PurchasesErrorCode: the one code the committed callers use.
package com.revenuecat.purchases

enum class PurchasesErrorCode {
    UnsupportedError,
}
