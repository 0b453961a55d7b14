package com.revenuecat.purchases.identity

import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.common.networking.TokenManager
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds the AuthenticationDelegate weakly and routes token updates and
 * errors to it on the main dispatcher.
 */
internal class AuthenticationReporter(
    private val mainDispatch: (() -> Unit) -> Unit,
    private val currentAppUserID: () -> String,
    private val currentAccessToken: (String) -> String,
) {

    // Tracks user-initiated operations in flight.

    fun userInitiatedStarted() { userInitiatedInFlight.incrementAndGet() }
    fun userInitiatedFinished() { userInitiatedInFlight.decrementAndGet() }

    // Delegate

    // Set / replace / clear the delegate. Forgets the last published token so
    // the next publication reaches the new delegate.
    var delegate: AuthenticationDelegate?
        get() = delegateReference?.get()
        set(value) {
            delegateReference = value?.let { WeakReference(it) }
            // Resetting lets a new delegate receive a token equal to one the previous delegate
            // already got.
            lastPublished = LastPublished.None
        }

    // A token-manager publication; publish the new token iff still current,
    // or forward a refresh failure.
    fun report(update: TokenManager.TokenUpdate) {
        when (update) {
            is TokenManager.TokenUpdate.AccessToken -> mainDispatch {
                // The user check runs on the main dispatcher, so a token for a user switched away
                // from in the meantime is dropped.
                if (isCurrent(update.appUserID)) publishCurrentToken()
            }
            is TokenManager.TokenUpdate.RefreshFailed -> reportError(update.error, update.appUserID)
        }
    }

    // After a user change, publish the new user's current token.
    fun currentUserChanged() {
        mainDispatch { publishCurrentToken() }
    }

    // Forwards an error to the delegate unless a user-initiated operation is
    // in flight, and only if it concerns the current user.
    fun reportError(error: PurchasesError, forAppUserID: String? = null) {
        // Checked when called, not when dispatched. An error raised during a user-initiated log in
        // or log out is dropped even if that operation ends before the dispatch runs.
        if (userInitiatedInFlight.get() > 0) return
        // Captured before dispatch, so a delegate replaced in between still receives this error.
        val delegate = this.delegate ?: return
        mainDispatch {
            if (forAppUserID == null || isCurrent(forAppUserID)) delegate.authenticatorDidEncounterError(error)
        }
    }

    // Mechanism

    @Volatile
    private var delegateReference: WeakReference<AuthenticationDelegate>? = null
    private val userInitiatedInFlight = AtomicInteger(0)

    // Equality suppression: remember last published to drop a duplicate.
    private sealed interface LastPublished {
        object None : LastPublished
        class Token(val accessToken: String) : LastPublished
    }

    @Volatile
    private var lastPublished: LastPublished = LastPublished.None

    private fun isCurrent(appUserID: String): Boolean = appUserID == currentAppUserID()

    private fun publishCurrentToken() {
        val delegate = this.delegate ?: return
        val accessToken =
            currentAccessToken(currentAppUserID())
        val last = lastPublished
        // Consecutive identical tokens reach the delegate only once.
        if (last is LastPublished.Token && last.accessToken == accessToken) return
        lastPublished = LastPublished.Token(accessToken)
        delegate.authenticatorDidUpdateAccessToken(accessToken)
    }
}
