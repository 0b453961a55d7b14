package com.revenuecat.purchases.ads

import kotlin.time.Duration

/** Rewards that can be granted after watching an advertisement. */
public sealed class AdRewardConfiguration {
    /** Virtual currency reward. */
    public data class VirtualCurrency(
        /** The ID of the virtual currency that was granted as part of the reward. */
        val code: String,
        /** The number of virtual currency units granted as part of the reward. */
        val amount: Int,
    ) : AdRewardConfiguration()

    /** Entitlement reward. */
    public data class Entitlement private constructor(
        /** The ID of the entitlement that was granted as part of the reward. */
        val identifier: String,

        /** The duration of the granted entitlement. */
        @Suppress("unused")
        val duration: Duration,
    ) : AdRewardConfiguration() {
        /** The duration of the granted entitlement in seconds. */
        public val durationInSeconds: Long
            get() = duration.inWholeSeconds
    }

    /**
     * Reward that this version of the SDK does not support.
     */
    public object UnsupportedReward : AdRewardConfiguration()
}
