package com.revenuecat.purchases.identity

import com.revenuecat.purchases.PurchasesError

/**
 * Implement this interface to be notified of authentication errors and access token updates.
 */
public interface AuthenticationDelegate {
    /**
     * Called when the SDK encounters an authentication error for the current user.
     */
    public fun authenticatorDidEncounterError(error: PurchasesError)

    /**
     * Called when the current user's access token changes.
     *
     * @note This callback is only provided to the current authentication delegate.
     */
    public fun authenticatorDidUpdateAccessToken(newAccessToken: String) {
        // No-op by default.
    }
}
