package com.revenuecat.purchases

import com.revenuecat.purchases.common.networking.Endpoint
import java.net.URL

/**
 * Sets two host-specific failure modes:
 *
 * - [serverErrorHosts]: hosts whose API requests are treated as server errors.
 * - [unreachableHosts]: hosts that look completely offline. Requests to them fail as connection errors, and API
 *   requests to them are also treated as server errors.
 *
 * @param serverErrorHosts Hosts whose requests are forced to fail as server errors.
 * @param unreachableHosts Hosts whose requests are forced to fail as connection errors and server errors.
 */
data class SimulatedHostFailures(
    val serverErrorHosts: Set<String>,
    val unreachableHosts: Set<String>,
) {
    companion object {
        /**
         * Returns a [ForceServerErrorStrategy] that reads the *current* failure config on every request.
         * When [current] returns null, no failure is forced.
         */
        fun strategy(current: () -> SimulatedHostFailures?): ForceServerErrorStrategy =
            object : ForceServerErrorStrategy {
                override fun shouldForceServerError(
                    baseURL: URL,
                    endpoint: Endpoint,
                ): Boolean {
                    // Read on every call, so config changes apply without rebuilding the strategy.
                    val hosts = current() ?: return false
                    // Unreachable hosts count here too, so their API requests also fail as server
                    // errors. Only the host is compared; scheme and port are ignored.
                    return hosts.serverErrorHosts.contains(baseURL.host) ||
                        hosts.unreachableHosts.contains(baseURL.host)
                }

                override fun shouldForceConnectionFailure(url: String): Boolean {
                    val hosts = current() ?: return false
                    // URL(url) throws MalformedURLException for an unparseable string; this only
                    // runs when a config is present.
                    return hosts.unreachableHosts.contains(URL(url).host)
                }
            }
    }
}
