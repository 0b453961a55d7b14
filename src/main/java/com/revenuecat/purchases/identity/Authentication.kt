/*
 * Wraps caller-supplied identity flows so that each log in, and each log out outside custom
 * entitlement computation mode, is counted by the reporter while it runs and its result reaches
 * the caller through mainDispatch. logIn and logOut call userInitiatedStarted, then hand the flow
 * a finishing wrapper that calls userInitiatedFinished before dispatching the result. awaitLogIn
 * and awaitLogOut turn those callbacks into suspend calls. The delegate and current access token
 * are read through the reporter and token manager, not stored here.
 */
package com.revenuecat.purchases.identity

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.PurchasesException
import com.revenuecat.purchases.common.networking.TokenManager
import com.revenuecat.purchases.common.safeResume
import com.revenuecat.purchases.common.safeResumeWithException
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs user-initiated log in / log out through the [IdentityFlows] and exposes the authentication delegate and the
 * current user's access token.
 */
internal class Authentication(
    private val reporter: AuthenticationReporter,
    private val tokenManager: TokenManager,
    private val currentAppUserID: () -> String,
    private val flows: IdentityFlows,
    private val customEntitlementComputation: Boolean,
    private val mainDispatch: (() -> Unit) -> Unit,
) {

    interface IdentityFlows {
        fun logIn(identity: Identity, callback: ReceiveCustomerInfoCallback)
        fun logOut(callback: ReceiveCustomerInfoCallback)
    }

    // Delegate, forwarded to the reporter.

    var delegate: AuthenticationDelegate?
        get() = reporter.delegate
        set(value) { reporter.delegate = value }

    /** The access token of the current app user. */
    val currentAccessToken: String
        get() = tokenManager.currentAccessToken(currentAppUserID())

    // Log in / log out.

    fun logIn(identity: Identity, callback: ReceiveCustomerInfoCallback) {
        // Counting begins before the flow starts, so reporter.reportError drops background errors
        // raised while this log in is running; finishing performs the matching decrement on
        // success or error.
        reporter.userInitiatedStarted()
        flows.logIn(identity, finishing(callback))
    }

    /**
     * With a null callback the result is discarded, but the in-flight count is still balanced by
     * finishing.
     */
    fun logOut(callback: ReceiveCustomerInfoCallback? = null) {
        // Logging out isn't supported in custom entitlement computation mode.
        if (customEntitlementComputation) {
            val error = PurchasesError(
                PurchasesErrorCode.UnsupportedError,
                "Logging out isn't available in custom entitlement computation mode.",
            )
            // No start was counted on this path, so no finish is called; the error still goes
            // through mainDispatch like the normal path's results.
            mainDispatch {
                callback?.onError(error)
            }
            return
        }
        reporter.userInitiatedStarted()
        flows.logOut(finishing(callback))
    }

    /**
     * Resumes with the CustomerInfo, or throws PurchasesException wrapping the flow's
     * PurchasesError.
     */
    @Throws(PurchasesException::class)
    suspend fun awaitLogIn(identity: Identity): CustomerInfo = suspendCancellableCoroutine { continuation ->
        logIn(identity, resuming(continuation))
    }

    /**
     * In custom entitlement computation mode this throws PurchasesException carrying
     * UnsupportedError.
     */
    @Throws(PurchasesException::class)
    suspend fun awaitLogOut(): CustomerInfo = suspendCancellableCoroutine { continuation ->
        logOut(resuming(continuation))
    }

    /** Resumes the continuation with the callback's result. */
    private fun resuming(continuation: CancellableContinuation<CustomerInfo>) =
        object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                continuation.safeResume(customerInfo)
            }

            override fun onError(error: PurchasesError) {
                continuation.safeResumeWithException(PurchasesException(error))
            }
        }

    /** Ends the user-initiated operation and delivers the result to the caller's callback on the main dispatcher. */
    private fun finishing(callback: ReceiveCustomerInfoCallback?): ReceiveCustomerInfoCallback =
        object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                // Decrementing before dispatch means the reporter stops suppressing errors before
                // the caller's callback runs.
                reporter.userInitiatedFinished()
                mainDispatch { callback?.onReceived(customerInfo) }
            }

            override fun onError(error: PurchasesError) {
                reporter.userInitiatedFinished()
                mainDispatch { callback?.onError(error) }
            }
        }
}
