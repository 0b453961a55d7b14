package com.revenuecat.purchases.identity

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.PurchasesException
import com.revenuecat.purchases.common.networking.TokenManager
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class AuthenticationTest {
    private val main = mutableListOf<() -> Unit>()
    private var user = "alice"
    private val tokens = mutableMapOf("alice" to "token-1", "bob" to "token-b")
    private val reporter = AuthenticationReporter({ main += it }, { user }, { tokens.getValue(it) })
    private val error = PurchasesError(PurchasesErrorCode.UnsupportedError, "refresh failed")
    private val seen = mutableListOf<String>()
    private val delegate = object : AuthenticationDelegate {
        override fun authenticatorDidEncounterError(error: PurchasesError) { seen += "error:${error.message}" }
        override fun authenticatorDidUpdateAccessToken(newAccessToken: String) { seen += "token:$newAccessToken" }
    }

    private class Flows : Authentication.IdentityFlows {
        val pending = mutableListOf<ReceiveCustomerInfoCallback>()
        override fun logIn(identity: Identity, callback: ReceiveCustomerInfoCallback) { pending += callback }
        override fun logOut(callback: ReceiveCustomerInfoCallback) { pending += callback }
    }

    private fun authentication(flows: Authentication.IdentityFlows, custom: Boolean = false, dispatch: (() -> Unit) -> Unit = { main += it }) =
        Authentication(reporter, object : TokenManager {
            override fun currentAccessToken(appUserID: String) = tokens.getValue(appUserID)
        }, { user }, flows, custom, dispatch)

    private fun drain() { while (main.isNotEmpty()) main.removeAt(0)() }

    private fun callback(results: MutableList<Any>) = object : ReceiveCustomerInfoCallback {
        override fun onReceived(customerInfo: CustomerInfo) { results += customerInfo }
        override fun onError(error: PurchasesError) { results += error }
    }

    @Test
    fun logInAndOutHoldBackErrorsWhileInFlightAndDeliverOnMain() {
        val flows = Flows()
        val authentication = authentication(flows)
        authentication.delegate = delegate
        assertSame(delegate, reporter.delegate)
        assertEquals("token-1", authentication.currentAccessToken)
        val results = mutableListOf<Any>()
        authentication.logIn(Identity("alice"), callback(results))
        reporter.reportError(error)
        drain()
        assertEquals(emptyList<String>(), seen)
        val info = CustomerInfo("alice")
        flows.pending.removeAt(0).onReceived(info)
        assertEquals(emptyList<Any>(), results)
        drain()
        assertEquals(listOf<Any>(info), results)
        authentication.logOut(callback(results))
        flows.pending.removeAt(0).onError(error)
        drain()
        assertSame(error, results.last())
        reporter.reportError(error)
        drain()
        assertEquals(listOf("error:refresh failed"), seen)
    }

    @Test
    fun logOutInCustomEntitlementModeIsUnsupported() {
        val flows = Flows()
        val results = mutableListOf<Any>()
        authentication(flows, custom = true).logOut(callback(results))
        assertEquals(emptyList<Any>(), results)
        drain()
        assertEquals(PurchasesErrorCode.UnsupportedError, (results.single() as PurchasesError).code)
        assertEquals(emptyList<ReceiveCustomerInfoCallback>(), flows.pending)
    }

    @Test
    fun awaitLogInReturnsTheCustomerOrThrows() = runBlocking {
        val info = CustomerInfo("alice")
        var fail = false
        val flows = object : Authentication.IdentityFlows {
            override fun logIn(identity: Identity, callback: ReceiveCustomerInfoCallback) =
                if (fail) callback.onError(error) else callback.onReceived(info)
            override fun logOut(callback: ReceiveCustomerInfoCallback) = callback.onReceived(info)
        }
        val authentication = authentication(flows) { it() }
        assertSame(info, authentication.awaitLogIn(Identity("alice")))
        fail = true
        val thrown = assertThrows(PurchasesException::class.java) { runBlocking { authentication.awaitLogIn(Identity("alice")) } }
        assertSame(error, thrown.error)
    }

    @Test
    fun reporterPublishesEachTokenOnceAndOnlyForTheCurrentUser() {
        reporter.delegate = delegate
        reporter.report(TokenManager.TokenUpdate.AccessToken("alice"))
        reporter.report(TokenManager.TokenUpdate.AccessToken("alice"))
        reporter.report(TokenManager.TokenUpdate.AccessToken("bob"))
        reporter.report(TokenManager.TokenUpdate.RefreshFailed(error, "bob"))
        drain()
        assertEquals(listOf("token:token-1"), seen)
        reporter.delegate = delegate
        reporter.currentUserChanged()
        drain()
        tokens["alice"] = "token-2"
        reporter.report(TokenManager.TokenUpdate.AccessToken("alice"))
        reporter.report(TokenManager.TokenUpdate.RefreshFailed(error, "alice"))
        drain()
        assertEquals(listOf("token:token-1", "token:token-1", "token:token-2", "error:refresh failed"), seen)
    }
}
