package com.revenuecat.purchases.ads

/**
 * The rewards a customer can earn from a rewarded advertisement reward source configuration.
 */
public data class ConfiguredAdRewards public constructor(
    private val rewards: List<AdRewardConfiguration>,
) {
    /**
     * The first reward that will be granted by this reward source configuration.
     */
    public val reward: AdRewardConfiguration?
        get() = rewards.firstOrNull()

    /**
     * Additional rewards configured after [reward].
     */
    public val moreRewards: List<AdRewardConfiguration>
        get() = rewards.drop(1)
}
